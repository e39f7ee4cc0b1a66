/*
 * Builds a three-row, 27-slot menu showing one player's ranked statistics, filled once when the
 * menu is built. setupItems looks up the player's profile by id and name, fills every slot with a
 * blank-named decoration item, then overwrites slots 11, 13 and 15 with the 1v1, global and 2v2
 * summaries and slot 22 with a return button. method_7593 reacts only to the return slot, where it
 * reopens the main ranked menu. method_7601 and method_7597 return fixed values.
 */
package com.evtator.pokemonleague.ranked

import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_124
import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_9290
import net.minecraft.class_9334

/**
 * 27 slots in 3 rows means 9 per row, so slots 11, 13 and 15 sit in the middle row and slot 22 is
 * the center of the bottom row.
 */
class StatsContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(
    class_3917.field_17326,
    containerId,
    playerInventory,
    class_1277(27),
    3
) {

    /**
     * This runs after the primary constructor has assigned serverPlayer, so the profile lookup in
     * setupItems can use it.
     */
    init {
        setupItems()
    }

    private fun setupItems() {
        val inv = this.method_7629()

        // The profile is read only once, so the menu is a snapshot: stats that change while it is
        // open are not shown until a new container is built.
        val profile = PlayerProfileManager.getOrCreateProfile(
            serverPlayer.method_5667(),
            serverPlayer.method_5477().string
        )
        val stats = profile.rankedStats

        // Remplissage décoratif
        val decoration = class_1799(class_1802.field_8871)
        // The template gets a single-space name, and each slot receives method_7972 of it rather
        // than the template itself, so no two slots hold the same stack object.
        decoration.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        // Every slot is decorated first, so slots 11, 13, 15 and 22 must be written after this
        // loop or the decoration would cover them.
        for (i in 0 until 27) {
            inv.method_5447(i, decoration.method_7972())
        }

        // Ranked 1v1
        val rank1v1 = stats.getRank1v1()
        val ranked1v1Item = class_1799(class_1802.field_8802)
        ranked1v1Item.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Ranked 1v1").method_27695(class_124.field_1065, class_124.field_1067)
        )
        // Lore order is rank, ELO, blank line, wins, losses, win rate, blank line, best streak and
        // current streak. The win rate uses "%.1f" with the default locale, so 66.666 shows as
        // "66.7%", or "66,7%" under a French locale.
        ranked1v1Item.method_57379(
            class_9334.field_49632,
            class_9290(
                listOf(
                    class_2561.method_43470("Rang: ${rank1v1.displayName}").method_27692(rank1v1.color),
                    class_2561.method_43470("ELO: ${stats.elo1v1}")
                        .method_27692(class_124.field_1054),
                    class_2561.method_43473(),
                    class_2561.method_43470("Victoires: ${stats.wins1v1}")
                        .method_27692(class_124.field_1060),
                    class_2561.method_43470("Defaites: ${stats.losses1v1}")
                        .method_27692(class_124.field_1061),
                    class_2561.method_43470("Win Rate: %.1f".format(stats.getWinRate1v1()) + "%")
                        .method_27692(class_124.field_1075),
                    class_2561.method_43473(),
                    class_2561.method_43470("Meilleure serie: ${stats.bestWinStreak1v1}")
                        .method_27692(class_124.field_1076),
                    class_2561.method_43470("Serie actuelle: ${stats.currentWinStreak1v1}")
                        .method_27692(class_124.field_1068)
                )
            )
        )
        // Slot 11 is left of center in the middle row.
        inv.method_5447(11, ranked1v1Item)

        // Ranked 2v2
        val rank2v2 = stats.getRank2v2()
        val ranked2v2Item = class_1799(class_1802.field_8556)
        ranked2v2Item.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Ranked 2v2").method_27695(class_124.field_1065, class_124.field_1067)
        )
        // Same lore layout as the 1v1 item, read from the 2v2 fields.
        ranked2v2Item.method_57379(
            class_9334.field_49632,
            class_9290(
                listOf(
                    class_2561.method_43470("Rang: ${rank2v2.displayName}").method_27692(rank2v2.color),
                    class_2561.method_43470("ELO: ${stats.elo2v2}")
                        .method_27692(class_124.field_1054),
                    class_2561.method_43473(),
                    class_2561.method_43470("Victoires: ${stats.wins2v2}")
                        .method_27692(class_124.field_1060),
                    class_2561.method_43470("Defaites: ${stats.losses2v2}")
                        .method_27692(class_124.field_1061),
                    class_2561.method_43470("Win Rate: %.1f".format(stats.getWinRate2v2()) + "%")
                        .method_27692(class_124.field_1075),
                    class_2561.method_43473(),
                    class_2561.method_43470("Meilleure serie: ${stats.bestWinStreak2v2}")
                        .method_27692(class_124.field_1076),
                    class_2561.method_43470("Serie actuelle: ${stats.currentWinStreak2v2}")
                        .method_27692(class_124.field_1068)
                )
            )
        )
        inv.method_5447(15, ranked2v2Item)

        // Stats globales
        val globalItem = class_1799(class_1802.field_8137)
        globalItem.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Stats Globales")
                .method_27695(class_124.field_1076, class_124.field_1067)
        )
        // Only the rank line takes its color from the rank itself; every other line uses a fixed
        // color.
        val highestRank = stats.getHighestRank()
        globalItem.method_57379(
            class_9334.field_49632,
            class_9290(
                listOf(
                    class_2561.method_43470("Meilleur rang: ${highestRank.displayName}")
                        .method_27692(highestRank.color),
                    class_2561.method_43473(),
                    class_2561.method_43470("Total Victoires: ${stats.totalRankedWins}")
                        .method_27692(class_124.field_1060),
                    class_2561.method_43470("Total Defaites: ${stats.totalRankedLosses}")
                        .method_27692(class_124.field_1061),
                    class_2561.method_43473(),
                    class_2561.method_43470("Unranked Wins: ${stats.totalUnrankedWins}")
                        .method_27692(class_124.field_1080),
                    class_2561.method_43470("Unranked Losses: ${stats.totalUnrankedLosses}")
                        .method_27692(class_124.field_1080)
                )
            )
        )
        // Slot 13 is the center of the middle row, between the two mode summaries.
        inv.method_5447(13, globalItem)

        // Bouton retour
        val backItem = class_1799(class_1802.field_8107)
        backItem.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Retour").method_27692(class_124.field_1068)
        )
        // This index must match the slotId checked in method_7593, or the button stops reacting.
        inv.method_5447(22, backItem)
    }

    /**
     * super is not called, so the parent's click handling never runs and clicks do not pick up or
     * move items. Only a field_7790 click on slot 22 does anything; other click types on that slot
     * are ignored too.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        if (clickType == class_1713.field_7790 && slotId == 22) {
            RankedGUI.openMainMenu(serverPlayer)
        }
    }

    /**
     * Returns field_8037 for every slot and never touches the inventory.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 {
        return class_1799.field_8037
    }

    /**
     * Always true, so the menu stays usable with no further check on the player.
     */
    override fun method_7597(player: class_1657): Boolean {
        return true
    }
}
