/*
 * Keeps at most one receptionist NPC and recognises it later by UUID, so that interacting with it
 * opens the league menu. spawnReceptionist reuses the cached entity while it passes the
 * method_5805 check; otherwise it resolves the configured world and builds a new one.
 * createReceptionistNPC fills both cached fields, and removeReceptionist clears them.
 */
package com.evtator.pokemonleague.npc

import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position

import java.util.UUID

import net.minecraft.class_1297
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object ReceptionistNPC {

    /**
     * Both fields are set together on spawn and cleared together on removal; isReceptionist
     * compares only the UUID.
     */
    private var receptionistNPC: NPCEntity? = null
    private var receptionistUUID: UUID? = null

    fun spawnReceptionist(server: MinecraftServer, position: Position): NPCEntity? {
        receptionistNPC?.let {
            if (it.method_5805()) return it
        }

        return try {
            val worldKey = class_2960.method_12829(position.world)
            // The world is found by comparing each server world key's identifier with
            // position.world; no match leaves level null.
            val level = server.method_29435().find { it.method_29177() == worldKey }?.let {
                server.method_3847(it)
            }

            if (level == null) {
                PokemonLeagueMod.LOGGER.error("Could not find world: ${position.world}")
                return null
            }

            createReceptionistNPC(level, position)
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to spawn receptionist NPC", e)
            null
        }
    }

    private fun createReceptionistNPC(level: class_3218, position: Position): NPCEntity {
        val npc = NPCEntity(level)
        npc.method_5808(position.x, position.y, position.z, 0f, 0f)

        npc.method_5665(class_2561.method_43470("Receptionist"))
        npc.method_5880(true)
        npc.isInvulnerable = true
        npc.method_5875(true)
        npc.method_5977(true)
        npc.method_5971()

        level.method_8649(npc)
        receptionistNPC = npc
        receptionistUUID = npc.method_5667()

        PokemonLeagueMod.LOGGER.info("Receptionist NPC spawned at ${position.x}, ${position.y}, ${position.z}")

        return npc
    }

    fun removeReceptionist() {
        receptionistNPC?.method_5650(class_1297.class_5529.field_26999)
        receptionistNPC = null
        receptionistUUID = null
    }

    fun isReceptionist(npc: NPCEntity): Boolean {
        // Before any spawn, or after removal, the stored UUID is null, so no NPC matches.
        return npc.method_5667() == receptionistUUID
    }

    fun handleInteraction(player: class_3222, npc: NPCEntity): Boolean {
        // False lets the caller handle other NPCs as usual; true means the menu was sent.
        if (!isReceptionist(npc)) return false

        ReceptionistInteraction.openLeagueGUI(player)
        return true
    }
}
