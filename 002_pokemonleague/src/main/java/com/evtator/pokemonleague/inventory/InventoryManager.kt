/*
 * Keeps per-player saved inventories and a lock set, both keyed by player UUID in concurrent
 * collections. saveAndClearInventory records each non-empty slot with its index, clears the
 * inventory and locks the player; restoreInventory removes both entries and writes copies back to
 * the recorded slots. While locked, InventoryLockHandler reads getLockedPlayers on each check and
 * drops whatever the player holds. unlockInventory lifts only the lock, while forceUnlock and
 * clearAll also discard saved items.
 */
package com.evtator.pokemonleague.inventory

import com.evtator.pokemonleague.PokemonLeagueMod
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1799
import net.minecraft.class_3222

object InventoryManager {

    // Thread-safe storage for saved inventories
    private val savedInventories = ConcurrentHashMap<UUID, List<Pair<Int, class_1799>>>()

    // Set of players who have locked inventories
    private val lockedPlayers = ConcurrentHashMap.newKeySet<UUID>()

    fun saveAndClearInventory(player: class_3222): Boolean {
        return try {
            // Save the inventory
            val inventory = player.method_31548()
            val savedItems = mutableListOf<Pair<Int, class_1799>>()

            for (i in 0 until inventory.method_5439()) {
                val stack = inventory.method_5438(i)
                if (!stack.method_7960()) {
                    // Store a copy with the slot index
                    savedItems.add(Pair(i, stack.method_7972()))
                }
            }

            // The list is stored before the clear and replaces any earlier list for the same
            // player.
            savedInventories[player.method_5667()] = savedItems

            // Clear the inventory
            inventory.method_5448()

            lockedPlayers.add(player.method_5667())

            PokemonLeagueMod.LOGGER.info("Saved and cleared inventory for ${player.method_5477().string} (${savedItems.size} items)")
            true
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to save inventory for ${player.method_5477().string}", e)
            false
        }
    }

    fun restoreInventory(player: class_3222): Boolean {
        return try {
            // Both entries are removed before the null check, so a player locked without a saved
            // list is still unlocked even though false is returned.
            val savedItems = savedInventories.remove(player.method_5667())
            lockedPlayers.remove(player.method_5667())

            if (savedItems == null) {
                PokemonLeagueMod.LOGGER.warn("No saved inventory found for ${player.method_5477().string}")
                return false
            }

            val inventory = player.method_31548()

            // Restore all items
            for ((slot, stack) in savedItems) {
                // Each saved stack is copied again into its recorded index; slots missing from the
                // list are not touched here.
                inventory.method_5447(slot, stack.method_7972())
            }

            PokemonLeagueMod.LOGGER.info("Restored inventory for ${player.method_5477().string} (${savedItems.size} items)")
            true
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to restore inventory for ${player.method_5477().string}", e)
            false
        }
    }

    fun hasSavedInventory(playerId: UUID): Boolean {
        return savedInventories.containsKey(playerId)
    }

    fun getSavedInventory(playerId: UUID): List<Pair<Int, class_1799>>? {
        return savedInventories[playerId]
    }

    fun isInventoryLocked(playerId: UUID): Boolean {
        return lockedPlayers.contains(playerId)
    }

    /**
     * Saved items remain, so hasSavedInventory stays true and restoreInventory can still run
     * later.
     */
    fun unlockInventory(playerId: UUID) {
        lockedPlayers.remove(playerId)
    }

    fun forceUnlock(playerId: UUID) {
        lockedPlayers.remove(playerId)
        savedInventories.remove(playerId)
    }

    fun clearAll() {
        savedInventories.clear()
        lockedPlayers.clear()
    }

    fun getLockedPlayers(): Set<UUID> {
        // Returns a copy, so the tick handler's loop is unaffected by locks added or removed while
        // it iterates.
        return lockedPlayers.toSet()
    }

    fun getSavedCount(): Int {
        return savedInventories.size
    }
}
