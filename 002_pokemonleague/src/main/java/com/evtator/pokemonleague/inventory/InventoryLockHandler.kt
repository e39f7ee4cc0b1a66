/*
 * Empties, on a fixed tick interval, the inventories of players that InventoryManager marks as
 * locked, dropping each stack as an item entity at the player's position. initialize registers one
 * end-of-tick listener; every fifth tick onServerTick reads a snapshot of locked IDs, looks up
 * each player and hands them to dropAllItems. Locked IDs with no matching player are skipped and
 * stay locked, so they are handled once the player is found.
 */
package com.evtator.pokemonleague.inventory

import com.evtator.pokemonleague.PokemonLeagueMod
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_1542
import net.minecraft.class_1799
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object InventoryLockHandler {

    /**
     * Guards the listener registration; a second initialize call would otherwise add a second
     * listener and run each check twice.
     */
    private var initialized = false
    private var tickCounter = 0
    private const val CHECK_INTERVAL = 5 // Check every 5 ticks

    fun initialize() {
        if (initialized) return

        ServerTickEvents.END_SERVER_TICK.register { server ->
            onServerTick(server)
        }

        initialized = true
        PokemonLeagueMod.LOGGER.info("InventoryLockHandler initialized")
    }

    private fun onServerTick(server: MinecraftServer) {
        // The counter climbs to 5, then resets to 0 and the check runs, so checks fall on ticks 5,
        // 10, 15 and so on.
        tickCounter++
        if (tickCounter < CHECK_INTERVAL) return
        tickCounter = 0

        // Get all locked players
        val lockedPlayers = InventoryManager.getLockedPlayers()
        // When nobody is locked, the per-tick cost stays at a counter bump and one set copy.
        if (lockedPlayers.isEmpty()) return

        for (playerId in lockedPlayers) {
            val player = server.method_3760().method_14602(playerId) ?: continue

            // Drop all items from the locked player
            dropAllItems(player)
        }
    }

    private fun dropAllItems(player: class_3222) {
        val inventory = player.method_31548()
        var droppedAny = false

        // Drop all inventory slots
        for (i in 0 until inventory.method_5439()) {
            // Each non-empty slot is copied into a new entity first and only then emptied, so the
            // entity holds its own stack.
            val stack = inventory.method_5438(i)
            if (!stack.method_7960()) {
                // Spawn item entity in the world
                val itemEntity = class_1542(
                    player.method_37908(),
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321(),
                    stack.method_7972()
                )
                // The delay applies to the locked player too; without it they could collect the
                // item at once and it would be dropped again every 5 ticks.
                itemEntity.method_6982(100) // Prevent immediate re-pickup
                player.method_37908().method_8649(itemEntity)

                // Remove from inventory
                inventory.method_5447(i, class_1799.field_8037)
                droppedAny = true
            }
        }

        // Also check cursor stack (item being held in inventory GUI)
        val cursorStack = player.field_7512.method_34255()
        if (!cursorStack.method_7960()) {
            val itemEntity = class_1542(
                player.method_37908(),
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                cursorStack.method_7972()
            )
            itemEntity.method_6982(100)
            player.method_37908().method_8649(itemEntity)
            player.field_7512.method_34254(class_1799.field_8037)
            droppedAny = true
        }

        // Logs only when something was dropped, so an already empty locked player adds no log line
        // on every check.
        if (droppedAny) {
            PokemonLeagueMod.LOGGER.info("Dropped items from locked player ${player.method_5477().string}")
        }
    }

    fun shutdown() {
        // Nothing to clean up
    }
}
