/*
 * Tracks players watching the single active league session. It maps each viewer's UUID to the game
 * mode they had before, so that mode can be put back. addSpectator checks the session, saves the
 * mode, switches to class_1934.field_9219 and moves the viewer to the runner. removeSpectator
 * restores the mode and sends the viewer to the configured spawn. teleportSpectatorsToPlayer
 * follows the runner, and endAllSpectators empties the map, including entries for offline players.
 */
package com.evtator.pokemonleague.spectator

import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.league.LeagueManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1934
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222

object LeagueSpectatorManager {

    private val spectators = ConcurrentHashMap<UUID, class_1934>()

    fun addSpectator(player: class_3222): Boolean {
        val session = LeagueManager.getActiveSession()
        if (session == null) {
            player.method_43496(class_2561.method_43471("pokemonleague.message.spectate_fail"))
            return false
        }

        // Can't spectate your own session
        if (session.playerId == player.method_5667()) {
            return false
        }

        // Save current game mode
        spectators[player.method_5667()] = player.field_13974.method_14257()

        // Set to spectator
        player.method_7336(class_1934.field_9219)

        // Teleport to active player
        val activePlayer = player.field_13995.method_3760().method_14602(session.playerId)
        // If the runner is offline, the viewer stays in place but is still registered and stays in
        // the new mode.
        if (activePlayer != null) {
            player.method_14251(
                activePlayer.method_51469(),
                activePlayer.method_23317(),
                activePlayer.method_23318(),
                activePlayer.method_23321(),
                activePlayer.method_36454(),
                activePlayer.method_36455()
            )
        }

        player.method_43496(class_2561.method_43469("pokemonleague.message.spectate_start", session.playerName))
        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} started spectating ${session.playerName}")

        return true
    }

    fun removeSpectator(player: class_3222) {
        // Players with no stored entry return here, so a non-spectator gets no mode change,
        // teleport or message.
        val originalGameMode = spectators.remove(player.method_5667()) ?: return

        // Restore original game mode
        player.method_7336(originalGameMode)

        // Teleport to spawn
        val spawnPos = PokemonLeagueMod.config.spawnPosition
        teleportToPosition(player, spawnPos)

        player.method_43496(class_2561.method_43471("pokemonleague.message.spectate_end"))
        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} stopped spectating")
    }

    fun isSpectating(player: class_3222): Boolean {
        return spectators.containsKey(player.method_5667())
    }

    fun getSpectatorIds(): Set<UUID> {
        // Copying gives callers a snapshot that later adds or removes do not change.
        return spectators.keys.toSet()
    }

    fun teleportSpectatorsToPlayer(activePlayer: class_3222) {
        val server = activePlayer.field_13995

        spectators.keys.forEach { spectatorId ->
            val spectator = server.method_3760().method_14602(spectatorId)
            // Offline spectators are skipped here but stay in the map.
            if (spectator != null) {
                // Spectators are placed two blocks above the runner. For example, a runner at y=64
                // puts them at y=66, facing the runner's yaw and pitch.
                spectator.method_14251(
                    activePlayer.method_51469(),
                    activePlayer.method_23317(),
                    activePlayer.method_23318() + 2,
                    activePlayer.method_23321(),
                    activePlayer.method_36454(),
                    activePlayer.method_36455()
                )
            }
        }
    }

    fun endAllSpectators() {
        // Nothing to do without spectators
        spectators.keys.firstOrNull() ?: return
        // With no server available, the map is left untouched.
        val server = server() ?: return

        // The keys are copied first because removeSpectator deletes from the same map during the
        // loop.
        val spectatorsToRemove = spectators.keys.toList()

        spectatorsToRemove.forEach { spectatorId ->
            val spectator = server.method_3760().method_14602(spectatorId)
            if (spectator != null) {
                removeSpectator(spectator)
            } else {
                // Offline players cannot be restored or moved, so only their entry is dropped and
                // their saved mode is discarded.
                spectators.remove(spectatorId)
            }
        }
    }

    fun getSpectatorCount(): Int {
        return spectators.size
    }

    private fun teleportToPosition(player: class_3222, position: Position) {
        // If no world key equals the parsed position.world, the player's current world is used
        // with the configured coordinates.
        val worldKey = class_2960.method_12829(position.world)
        val targetWorld: class_3218 = player.field_13995.method_29435()
            .firstOrNull { it.method_29177() == worldKey }
            ?.let { player.field_13995.method_3847(it) }
            ?: player.method_51469()

        player.method_14251(
            targetWorld,
            position.x,
            position.y,
            position.z,
            position.yaw,
            position.pitch
        )
    }
}
