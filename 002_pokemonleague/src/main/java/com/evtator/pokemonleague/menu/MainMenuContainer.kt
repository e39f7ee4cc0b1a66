/*
 * Builds a 27-slot, three-row chest menu that sums up one player's badges, gyms, stats and money,
 * and acts on clicks in a few of its slots. The init block runs setupItems once, during
 * construction. It reads the profile, the balance and the league stats, fills every slot with a
 * blank pane, then overwrites six slots with icons whose names and text lines come from that data.
 * The contents are therefore a snapshot taken when the menu opens. Clicks on slots 1, 13 and 22
 * close the menu; slot 1 then opens the badges menu and slot 13 runs the hunts command, and
 * method_7601 returns an empty stack for every index.
 */
package com.evtator.pokemonleague.menu

import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.stats.PlayerStats
import com.evtator.pokemonleague.stats.PlayerStatsManager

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
 * Container du menu principal (27 slots)
 */
class MainMenuContainer(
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
     * Indices into the 27-slot grid, numbered row by row from 0, so 1, 3, 5 and 7 sit on the top
     * row and 13 and 22 sit in the middle of the second and third rows. Only SLOT_BADGES,
     * SLOT_HUNTS and SLOT_CLOSE have a branch in method_7593.
     */
    companion object {
        // Slots principaux
        const val SLOT_BADGES = 1
        const val SLOT_GYMS = 3
        const val SLOT_STATS = 5
        const val SLOT_ECONOMY = 7
        const val SLOT_HUNTS = 13
        const val SLOT_CLOSE = 22
    }

    /**
     * setupItems runs during construction, after the superclass has received the 27-slot
     * class_1277 it writes into.
     */
    init {
        setupItems()
    }

    /**
     * Configure les items du menu
     */
    private fun setupItems() {
        // The same method_5667() value keys the profile, the league stats and the gym checks
        // below; getOrCreateProfile also receives the name string.
        val profile = PlayerProfileManager.getOrCreateProfile(
            serverPlayer.method_5667(),
            serverPlayer.method_5477().string
        )
        val balance = EconomyBridge.getBalance(serverPlayer)
        // When getPlayerStats returns null, a PlayerStats built from two empty strings is used, so
        // the league lines show whatever values that constructor gives instead of failing.
        val leagueStats = PlayerStatsManager.getPlayerStats(serverPlayer.method_5667()) ?: PlayerStats("", "")

        // Remplir tous les slots avec un item de fond
        for (i in 0 until method_7629().method_5439()) {
            // Each slot gets a fresh stack named with a single space. This loop must stay ahead of
            // the icon writes below, which overwrite six of these panes; run after them, it would
            // erase the icons.
            val pane = class_1799(class_1802.field_8871)
            pane.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            method_7629().method_5447(i, pane)
        }

        // === SLOT 1: Badges ===
        val badgesItem = class_1799(class_1802.field_8137)
        // The title shows getCount() against a fixed 5, matching the five badge lines below; with
        // two badges obtained it reads Mes Badges (2/5).
        badgesItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Mes Badges (${profile.badges.getCount()}/5)")
                .method_27695(class_124.field_1076, class_124.field_1067))

        val badgeLore = mutableListOf<class_2561>()
        badgeLore.add(class_2561.method_43473())
        badgeLore.add(getBadgeStatusLine("Roche", profile.badges.rockBadge.obtained))
        badgeLore.add(getBadgeStatusLine("Cascade", profile.badges.cascadeBadge.obtained))
        badgeLore.add(getBadgeStatusLine("Foudre", profile.badges.thunderBadge.obtained))
        badgeLore.add(getBadgeStatusLine("Prisme", profile.badges.rainbowBadge.obtained))
        badgeLore.add(getBadgeStatusLine("Marais", profile.badges.marshBadge.obtained))
        badgeLore.add(class_2561.method_43473())
        badgeLore.add(class_2561.method_43470("Cliquez pour voir les details").method_27692(class_124.field_1054))
        badgesItem.method_57379(class_9334.field_49632, class_9290(badgeLore))

        method_7629().method_5447(SLOT_BADGES, badgesItem)

        // === SLOT 3: Arenes ===
        val gymsItem = class_1799(class_1802.field_8371)
        gymsItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Arenes Pokemon").method_27695(class_124.field_1061, class_124.field_1067))

        val gymLore = mutableListOf<class_2561>()
        gymLore.add(class_2561.method_43473())
        // Adds one line per configured gym, in config order. The when takes the first match, so an
        // obtained badge wins over canChallenge. A null from getBadgeById falls through to the
        // challenge check; for example, a gym not yet won but challengeable gets the second marker
        // before its number and name.
        GymManager.getGymConfig().gyms.forEach { gymConfig ->
            val badge = profile.badges.getBadgeById(gymConfig.badgeId)
            val canChallenge = PlayerProfileManager.canChallengeGym(serverPlayer.method_5667(), gymConfig.gymNumber)
            val status = when {
                badge?.obtained == true -> "\u00A7a\u2714"
                canChallenge -> "\u00A7e\u25CF"
                else -> "\u00A77\u2716"
            }
            gymLore.add(class_2561.method_43470("$status ${gymConfig.gymNumber}. ${gymConfig.gymName}"))
        }
        gymLore.add(class_2561.method_43473())
        // The hint points to /badges because method_7593 has no branch for SLOT_GYMS, so clicking
        // this icon does nothing.
        gymLore.add(class_2561.method_43470("Utilisez /badges pour defier").method_27692(class_124.field_1080))
        gymsItem.method_57379(class_9334.field_49632, class_9290(gymLore))

        method_7629().method_5447(SLOT_GYMS, gymsItem)

        // === SLOT 5: Stats ===
        val statsItem = class_1799(class_1802.field_8407)
        statsItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Statistiques").method_27695(class_124.field_1075, class_124.field_1067))

        val statsLore = mutableListOf<class_2561>()
        statsLore.add(class_2561.method_43473())
        // Battle totals come from the profile, while the league lines below come from leagueStats,
        // which may be the fallback built from empty strings.
        statsLore.add(class_2561.method_43470("Combats gagnes: ${profile.totalBattlesWon}").method_27692(class_124.field_1060))
        statsLore.add(class_2561.method_43470("Combats perdus: ${profile.totalBattlesLost}").method_27692(class_124.field_1061))
        statsLore.add(class_2561.method_43473())
        statsLore.add(class_2561.method_43470("=== Ligue Pokemon ===").method_27692(class_124.field_1065))
        statsLore.add(class_2561.method_43470("Tentatives: ${leagueStats.totalAttempts}").method_27692(class_124.field_1068))
        statsLore.add(class_2561.method_43470("Echecs: ${leagueStats.failedRuns}").method_27692(class_124.field_1061))
        statsLore.add(class_2561.method_43470("Victoires: ${leagueStats.successfulRuns}").method_27692(class_124.field_1060))
        // The best-stage line is shown only when highestStageReached is above 0.
        if (leagueStats.highestStageReached > 0) {
            // The stage count is shown against a fixed 7.
            statsLore.add(class_2561.method_43470("Meilleur etage: ${leagueStats.highestStageReached}/7").method_27692(class_124.field_1054))
        }
        statsLore.add(class_2561.method_43473())
        statsLore.add(class_2561.method_43470("=== Duels ===").method_27692(class_124.field_1076))
        val duelStats = profile.duelStats
        statsLore.add(class_2561.method_43470("Victoires: ${duelStats.wins}").method_27692(class_124.field_1060))
        statsLore.add(class_2561.method_43470("Defaites: ${duelStats.losses}").method_27692(class_124.field_1061))
        // Checking wins + losses first keeps getWinRate from being called for a player with no
        // duels. toInt() truncates, so 66.67 shows as 66%.
        if (duelStats.wins + duelStats.losses > 0) {
            val winrate = duelStats.getWinRate().toInt()
            statsLore.add(class_2561.method_43470("Winrate: $winrate%").method_27692(class_124.field_1054))
        }
        if (duelStats.bestWinStreak > 0) {
            statsLore.add(class_2561.method_43470("Meilleure serie: ${duelStats.bestWinStreak}").method_27692(class_124.field_1065))
        }
        statsItem.method_57379(class_9334.field_49632, class_9290(statsLore))

        method_7629().method_5447(SLOT_STATS, statsItem)

        // === SLOT 7: Economie ===
        val economyItem = class_1799(class_1802.field_8494)
        economyItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Economie").method_27695(class_124.field_1065, class_124.field_1067))

        val economyLore = mutableListOf<class_2561>()
        economyLore.add(class_2561.method_43473())
        // balance was read once at setup, so this line does not change while the menu stays open.
        economyLore.add(class_2561.method_43470("Solde: ${EconomyBridge.formatBalance(balance)} Pokedollars").method_27692(class_124.field_1054))
        economyLore.add(class_2561.method_43473())
        // The profile totals are converted with toLong() before going to formatBalance, the same
        // call used for the balance line.
        economyLore.add(class_2561.method_43470("Total gagne: ${EconomyBridge.formatBalance(profile.totalCreditsEarned.toLong())} Pokedollars").method_27692(class_124.field_1060))
        economyLore.add(class_2561.method_43470("Total depense: ${EconomyBridge.formatBalance(profile.totalCreditsSpent.toLong())} Pokedollars").method_27692(class_124.field_1061))
        economyItem.method_57379(class_9334.field_49632, class_9290(economyLore))

        method_7629().method_5447(SLOT_ECONOMY, economyItem)

        // === SLOT 13: Quêtes de Chasse ===
        val huntsItem = class_1799(class_1802.field_27070)
        huntsItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Quêtes de Capture").method_27695(class_124.field_1060, class_124.field_1067))

        val huntsLore = mutableListOf<class_2561>()
        huntsLore.add(class_2561.method_43473())
        huntsLore.add(class_2561.method_43470("Chassez des Pokémon spécifiques").method_27692(class_124.field_1080))
        huntsLore.add(class_2561.method_43470("pour gagner des récompenses !").method_27692(class_124.field_1080))
        huntsLore.add(class_2561.method_43473())
        huntsLore.add(class_2561.method_43470("Cliquez pour voir les quêtes").method_27692(class_124.field_1054))
        huntsItem.method_57379(class_9334.field_49632, class_9290(huntsLore))

        method_7629().method_5447(SLOT_HUNTS, huntsItem)

        // === Fermer ===
        val closeItem = class_1799(class_1802.field_8077)
        closeItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
        method_7629().method_5447(SLOT_CLOSE, closeItem)
    }

    /**
     * Builds one badge line, a check mark when obtained and a cross otherwise. The color comes
     * from section-sign formatting codes inside the string, unlike the class_124 styles used
     * elsewhere.
     */
    private fun getBadgeStatusLine(name: String, obtained: Boolean): class_2561 {
        return if (obtained) {
            class_2561.method_43470("§a✔ Badge $name")
        } else {
            class_2561.method_43470("§c✖ Badge $name")
        }
    }

    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        // Indices below 0 or from 27 up lie outside this grid and get the default handling. For
        // every grid slot super is skipped, so the default click handling never runs on the panes
        // and icons. Grid slots other than the three below ignore the click.
        if (slotIndex < 0 || slotIndex >= 27) {
            super.method_7593(slotIndex, button, actionType, player)
            return
        }

        when (slotIndex) {
            SLOT_BADGES -> {
                // The menu is closed before GlobalMenuGUI opens the badges menu for the same
                // player.
                serverPlayer.method_7346()
                GlobalMenuGUI.openBadgesMenu(serverPlayer)
            }
            SLOT_HUNTS -> {
                // After closing, the text hunts, without a leading slash, is passed to
                // method_44252 together with the player's method_5671() value.
                serverPlayer.method_7346()
                // Exécuter la commande /hunts
                serverPlayer.field_13995.method_3734().method_44252(
                    serverPlayer.method_5671(),
                    "hunts"
                )
            }
            SLOT_CLOSE -> {
                serverPlayer.method_7346()
            }
        }
    }

    /**
     * Returns field_8037 for every index, including slots of the player's own inventory, so this
     * method moves no stack.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 {
        // Empêcher le shift-click
        return class_1799.field_8037
    }
}
