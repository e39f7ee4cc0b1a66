/*
 * Builds a three-row, 27-slot menu that shows the season number and remaining time, a reward
 * preview for the player's rank, the ELO range of every rank, and a back button. All slots are
 * filled once, from init, using RankedManager's config and the player's profile, so the view
 * reflects the data at the moment the menu is created. Only one click type on slot 22 does
 * anything: it hands the player back to RankedGUI's main menu.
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
 * Menu showing season information and rewards.
 */
class SeasonContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    init {
        // Because setupItems runs only from init, later changes to season data or the profile are
        // not shown until a new instance is created.
        setupItems()
    }

    private fun setupItems() {
        val container = method_7629()
        val seasonData = RankedManager.config.seasonData
        // The profile is looked up by the player's id and name, and is created if missing, so the
        // reward preview below always has stats to read.
        val profile = PlayerProfileManager.getOrCreateProfile(
            serverPlayer.method_5667(),
            serverPlayer.method_5477().string
        )

        // Fill background
        val filler = class_1799(class_1802.field_8871).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        }
        for (i in 0 until 27) {
            // Each slot gets its own method_7972 result of filler rather than the shared instance.
            // Slots 11, 13, 15 and 22 are overwritten afterwards, leaving 23 filler slots.
            container.method_5447(i, filler.method_7972())
        }

        // Season info
        container.method_5447(13, class_1799(class_1802.field_8557).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Saison ${seasonData.currentSeason}").method_27695(class_124.field_1065, class_124.field_1067))
            method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Temps restant: ${seasonData.getRemainingTimeFormatted()}").method_27692(class_124.field_1054),
                class_2561.method_43473(),
                class_2561.method_43470("A la fin de la saison:").method_27692(class_124.field_1080),
                class_2561.method_43470("- L'ELO sera reinitialise a ${RankedManager.config.baseElo}").method_27692(class_124.field_1068),
                class_2561.method_43470("- Les recompenses seront distribuees").method_27692(class_124.field_1068)
            )))
        })

        // Rewards preview based on highest rank
        val currentRank = profile.rankedStats.getHighestRank()
        // The rank comes from getHighestRank on the profile's ranked stats. Each returned line is
        // prefixed with two spaces and added to the lore under "Recompenses:".
        val rewardInfo = RankedRewards.getRewardDescription(currentRank)

        container.method_5447(11, class_1799(class_1802.field_8106).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Recompenses Prevues").method_27695(class_124.field_1060, class_124.field_1067))
            val lore = mutableListOf<class_2561>()
            lore.add(class_2561.method_43470("Rang actuel: ${currentRank.displayName}").method_27692(currentRank.color))
            lore.add(class_2561.method_43473())
            lore.add(class_2561.method_43470("Recompenses:").method_27692(class_124.field_1080))
            rewardInfo.forEach { line ->
                lore.add(class_2561.method_43470("  $line").method_27692(class_124.field_1068))
            }
            method_57379(class_9334.field_49632, class_9290(lore))
        })

        // All tiers preview
        container.method_5447(15, class_1799(class_1802.field_8287).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Tous les Rangs").method_27695(class_124.field_1075, class_124.field_1067))
            val lore = mutableListOf<class_2561>()
            // Ranks are listed in enum declaration order. A rank whose maxElo is Int.MAX_VALUE
            // shows ∞ as its upper bound, so minElo 2000 would read "2000-∞ ELO".
            RankedRank.entries.forEach { rank ->
                lore.add(class_2561.method_43470("${rank.displayName}: ${rank.minElo}-${if (rank.maxElo == Int.MAX_VALUE) "∞" else rank.maxElo} ELO")
                    .method_27692(rank.color))
            }
            method_57379(class_9334.field_49632, class_9290(lore))
        })

        // Back button
        container.method_5447(22, class_1799(class_1802.field_8107).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1068))
        })
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Any click type other than field_7790 returns immediately.
        if (clickType != class_1713.field_7790) return

        when (slotId) {
            // Slot 22 is the back button. Every other slot has no branch, so clicking it does
            // nothing.
            22 -> RankedGUI.openMainMenu(serverPlayer)
        }
    }

    /**
     * Always returns class_1799.field_8037, whatever slot index is given.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 = class_1799.field_8037

    /**
     * Returns true for every player.
     */
    override fun method_7597(player: class_1657): Boolean = true
}
