/*
 * Opens the duel setup menus and keeps each player's in-progress choices in a DuelGUIState map
 * keyed by UUID. openModeSelectMenu is the only method here that creates a state, and it replaces
 * any earlier one, so the mode menu must be opened before the others can find data. Each open
 * method passes method_17355 an anonymous class_3908 that supplies a formatted title and builds
 * the matching container for the player. getState reads the shared map and clearState drops an
 * entry.
 */
package com.evtator.pokemonleague.duel

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

object DuelGUI {

    /**
     * ConcurrentHashMap lets several threads read and write entries without external locking.
     */
    private val playerStates = ConcurrentHashMap<UUID, DuelGUIState>()

    // === Menu 1: Sélection du Mode ===
    fun openModeSelectMenu(player: class_3222) {
        // A fresh DuelGUIState discards any choices left over from this player's earlier setup.
        playerStates[player.method_5667()] = DuelGUIState()

        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Duel - Choix du Mode").method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(syncId: Int, inv: class_1661, p: class_1657): class_1703 {
                // The cast throws ClassCastException if p is not a class_3222.
                return ModeSelectContainer(syncId, inv, p as class_3222)
            }
        })
    }

    // === Menu 2: Sélection du Joueur ===
    fun openPlayerSelectMenu(player: class_3222, isPartnerSelect: Boolean = false, partnerIndex: Int = 0) {
        // Partner selection takes priority. In 2v2 mode the title asks for opponent 1 until
        // opponent1Id is set, then for opponent 2. A missing state, a null mode or any other mode
        // gives the 1v1 title. For example, 2v2 with opponent1Id already set shows the
        // second-opponent title.
        val title = when {
            isPartnerSelect -> "Duel - Choisir votre partenaire"
            playerStates[player.method_5667()]?.mode == DuelMode.DUEL_2V2 -> {
                if (playerStates[player.method_5667()]?.opponent1Id == null) "Duel 2v2 - Choisir adversaire 1"
                else "Duel 2v2 - Choisir adversaire 2"
            }
            else -> "Duel 1v1 - Choisir adversaire"
        }

        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                // The title is computed once before the screen opens, so later state changes do
                // not change it.
                return class_2561.method_43470(title).method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(syncId: Int, inv: class_1661, p: class_1657): class_1703 {
                return PlayerSelectContainer(syncId, inv, p as class_3222, isPartnerSelect)
            }
        })
    }

    // === Menu 3: Sélection du BO ===
    fun openBOSelectMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Duel - Choix du Format").method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(syncId: Int, inv: class_1661, p: class_1657): class_1703 {
                return BOSelectContainer(syncId, inv, p as class_3222)
            }
        })
    }

    // === Menu 4: Sélection de l'Arène ===
    fun openArenaSelectMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Duel - Choix de l'Arene").method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(syncId: Int, inv: class_1661, p: class_1657): class_1703 {
                return ArenaSelectContainer(syncId, inv, p as class_3222)
            }
        })
    }

    // === Helpers ===
    fun getState(playerId: UUID): DuelGUIState? = playerStates[playerId]

    fun clearState(playerId: UUID) {
        // Removing an absent id does nothing. Afterwards getState returns null until
        // openModeSelectMenu runs again.
        playerStates.remove(playerId)
    }

    // === Menu: Duels en Cours ===
    fun openActiveDuelsMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Duels en Cours").method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(syncId: Int, inv: class_1661, p: class_1657): class_1703 {
                return ActiveDuelsContainer(syncId, inv, p as class_3222)
            }
        })
    }
}
