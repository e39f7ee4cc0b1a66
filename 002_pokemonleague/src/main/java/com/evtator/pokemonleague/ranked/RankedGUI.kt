/*
 * Opens the ranked combat menus for a server player. Each open function builds a one-off factory
 * that supplies the window title and creates the matching container. The factory is handed to the
 * player's open call, which provides the container id and inventory. The partner selection path
 * also stores per-player state keyed by UUID, which other code reads with getState and drops with
 * clearState; the other menus keep no state here.
 */
package com.evtator.pokemonleague.ranked

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

object RankedGUI {

    fun openMainMenu(player: class_3222) {
        val factory = object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Combat")
                .method_27695(class_124.field_1065, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                // The cast relies on the opening player being a server player, which is the type
                // every open function here takes.
                return MainMenuContainer(containerId, playerInventory, player as class_3222)
            }
        }
        player.method_17355(factory)
    }

    fun openStatsMenu(player: class_3222) {
        val factory = object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Mes Stats Combat")
                .method_27695(class_124.field_1065, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                return StatsContainer(containerId, playerInventory, player as class_3222)
            }
        }
        player.method_17355(factory)
    }

    fun openLeaderboardMenu(player: class_3222, is2v2: Boolean = false) {
        // The same flag that picks the title is passed to the container, so the title matches the
        // ranking shown.
        val title = if (is2v2) "Leaderboard 2v2" else "Leaderboard 1v1"
        val factory = object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470(title)
                .method_27695(class_124.field_1065, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                return LeaderboardContainer(containerId, playerInventory, player as class_3222, is2v2)
            }
        }
        player.method_17355(factory)
    }

    // Stockage temporaire pour les actions
    private val playerStates = ConcurrentHashMap<UUID, RankedGUIState>()

    fun openSeasonMenu(player: class_3222) {
        val factory = object : class_3908 {
            override fun method_5476(): class_2561 =
                class_2561.method_43470("Saison ${RankedManager.config.seasonData.currentSeason}")
                    .method_27695(class_124.field_1065, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                return SeasonContainer(containerId, playerInventory, player as class_3222)
            }
        }
        player.method_17355(factory)
    }

    fun openPartnerSelectMenu(player: class_3222, mode: QueueMode) {
        // Replaces any earlier state for this player with one that holds only the mode, so a
        // partner chosen before is dropped.
        playerStates[player.method_5667()] = RankedGUIState(mode)

        val factory = object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Choisir Partenaire 2v2")
                .method_27695(class_124.field_1065, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                return PartnerSelectContainer(containerId, playerInventory, player as class_3222, mode)
            }
        }
        player.method_17355(factory)
    }

    fun openQueueStatusMenu(player: class_3222) {
        val factory = object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("En Attente...")
                .method_27695(class_124.field_1054, class_124.field_1067)

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                return QueueStatusContainer(containerId, playerInventory, player as class_3222)
            }
        }
        player.method_17355(factory)
    }

    /**
     * Returns null if partner selection was never opened for this player or its state has been
     * cleared.
     */
    fun getState(playerId: UUID): RankedGUIState? = playerStates[playerId]

    /**
     * Removing a player who has no state does nothing.
     */
    fun clearState(playerId: UUID) { playerStates.remove(playerId) }
}
