/*
 * Gives configured item rewards to a player. giveItems passes each entry's item ID and count to
 * giveItem. giveItem resolves the ID through the registry, builds a stack and inserts it, or calls
 * method_7328 to drop it when method_7394 refuses it. Errors are logged and not rethrown, so one
 * bad reward does not stop the rest of the list.
 */
package com.evtator.pokemonleague.rewards

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.ItemReward
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_7923

object RewardDispenser {

    /**
     * Rewards are given in list order, and an empty list gives nothing.
     */
    fun giveItems(player: class_3222, rewards: List<ItemReward>) {
        rewards.forEach { reward ->
            giveItem(player, reward.item, reward.count)
        }
    }

    fun giveItem(player: class_3222, itemId: String, count: Int) {
        try {
            val identifier = class_2960.method_12829(itemId)
            // An ID that does not parse is logged and skipped, so no stack is built.
            if (identifier == null) {
                PokemonLeagueMod.LOGGER.error("Invalid item ID: $itemId")
                return
            }

            val item = class_7923.field_41178.method_10223(identifier)
            // A well-formed ID whose registry lookup returns class_1802.field_8162 counts as not
            // found, so it is logged and nothing is given.
            if (item == class_1802.field_8162) {
                PokemonLeagueMod.LOGGER.error("Item not found: $itemId")
                return
            }

            val itemStack = class_1799(item, count)

            // Try to add to inventory, drop it if full
            if (!player.method_31548().method_7394(itemStack)) {
                // Inventory full, drop the stack
                player.method_7328(itemStack, false)
                PokemonLeagueMod.LOGGER.info("Dropped item $itemId x$count for ${player.method_5477().string} (inventory full)")
            } else {
                PokemonLeagueMod.LOGGER.info("Gave $itemId x$count to ${player.method_5477().string}")
            }
        } catch (e: Exception) {
            // The catch keeps giveItems looping over later rewards when one call throws.
            PokemonLeagueMod.LOGGER.error("Failed to give item $itemId x$count to ${player.method_5477().string}", e)
        }
    }

    // Delegates to the generic giveItem
    fun giveCobblemonItem(player: class_3222, itemId: String, count: Int) {
        giveItem(player, itemId, count)
    }
}
