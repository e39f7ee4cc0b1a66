/*
 * Builds a 27-slot, three-row chest menu in which a player picks a best-of format for the duel
 * they are setting up. It stores the choice in the player's DuelGUI state, then moves them on to
 * the arena menu. On construction, setupItems fills the menu's inventory once. Clicks on those 27
 * slots are handled by the method_7593 override and never reach the superclass. The menu reads and
 * changes the per-player state that DuelGUI holds under the player's method_5667 key, and it needs
 * that state to exist.
 */
package com.evtator.pokemonleague.duel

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

class BOSelectContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    /**
     * With 27 slots in 3 rows, each row holds 9: slots 11, 13 and 15 are columns 3, 5 and 7 of the
     * middle row, slot 18 starts the bottom row and slot 22 is its centre.
     */
    companion object {
        const val SLOT_BO1 = 11
        const val SLOT_BO3 = 13
        const val SLOT_BO5 = 15
        const val SLOT_CANCEL = 22
        const val SLOT_BACK = 18
    }

    init {
        setupItems()
    }

    private fun setupItems() {
        // Fill every slot with an unnamed filler item
        for (i in 0 until method_7629().method_5439()) {
            val pane = class_1799(class_1802.field_8871)
            // A single-space name gives the filler a blank-looking label.
            pane.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            method_7629().method_5447(i, pane)
        }

        // BO1 (quick match)
        val bo1 = class_1799(class_1802.field_8620)
        bo1.method_57379(class_9334.field_49631, class_2561.method_43470("BO1 (Best of 1)")
            .method_27695(class_124.field_1068, class_124.field_1067))
        // Lore layout shared by the three format items: an empty line, two grey description lines,
        // another empty line, then a coloured tag line.
        val bo1Lore = mutableListOf<class_2561>()
        bo1Lore.add(class_2561.method_43473())
        bo1Lore.add(class_2561.method_43470("Un seul match").method_27692(class_124.field_1080))
        bo1Lore.add(class_2561.method_43470("Le gagnant remporte le duel").method_27692(class_124.field_1080))
        bo1Lore.add(class_2561.method_43473())
        bo1Lore.add(class_2561.method_43470("Rapide").method_27692(class_124.field_1060))
        bo1.method_57379(class_9334.field_49632, class_9290(bo1Lore))
        method_7629().method_5447(SLOT_BO1, bo1)

        // BO3 (recommended)
        val bo3 = class_1799(class_1802.field_8695)
        bo3.method_57379(class_9334.field_49631, class_2561.method_43470("BO3 (Best of 3)")
            .method_27695(class_124.field_1065, class_124.field_1067))
        val bo3Lore = mutableListOf<class_2561>()
        bo3Lore.add(class_2561.method_43473())
        bo3Lore.add(class_2561.method_43470("Jusqu'a 3 matchs").method_27692(class_124.field_1080))
        bo3Lore.add(class_2561.method_43470("Premier a 2 victoires").method_27692(class_124.field_1080))
        bo3Lore.add(class_2561.method_43473())
        bo3Lore.add(class_2561.method_43470("Recommande").method_27692(class_124.field_1054))
        bo3.method_57379(class_9334.field_49632, class_9290(bo3Lore))
        method_7629().method_5447(SLOT_BO3, bo3)

        // BO5 (longer match)
        val bo5 = class_1799(class_1802.field_8477)
        bo5.method_57379(class_9334.field_49631, class_2561.method_43470("BO5 (Best of 5)")
            .method_27695(class_124.field_1075, class_124.field_1067))
        val bo5Lore = mutableListOf<class_2561>()
        bo5Lore.add(class_2561.method_43473())
        bo5Lore.add(class_2561.method_43470("Jusqu'a 5 matchs").method_27692(class_124.field_1080))
        bo5Lore.add(class_2561.method_43470("Premier a 3 victoires").method_27692(class_124.field_1080))
        bo5Lore.add(class_2561.method_43473())
        bo5Lore.add(class_2561.method_43470("Long mais intense").method_27692(class_124.field_1076))
        bo5.method_57379(class_9334.field_49632, class_9290(bo5Lore))
        method_7629().method_5447(SLOT_BO5, bo5)

        // Back button
        val back = class_1799(class_1802.field_8107)
        back.method_57379(class_9334.field_49631, class_2561.method_43470("Retour")
            .method_27692(class_124.field_1054))
        method_7629().method_5447(SLOT_BACK, back)

        // Cancel duel
        val cancel = class_1799(class_1802.field_8077)
        cancel.method_57379(class_9334.field_49631, class_2561.method_43470("Annuler")
            .method_27692(class_124.field_1061))
        method_7629().method_5447(SLOT_CANCEL, cancel)
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Indices from 0 to 26 are this menu's own slots; any other index, including negative
        // ones, is left to the superclass.
        if (slotId < 0 || slotId >= 27) {
            super.method_7593(slotId, button, clickType, player)
            return
        }

        // With no stored state the click is dropped and the menu stays open.
        val state = DuelGUI.getState(serverPlayer.method_5667()) ?: return

        // Clicks on filler slots match no branch, so they do nothing and, because of the return
        // path above, never reach the superclass either.
        when (slotId) {
            SLOT_BO1 -> {
                // Each format branch stores its choice first, then calls method_7346 before
                // opening the arena menu; BO1 means winsNeeded is 1.
                state.bestOf = BestOf.BO1
                serverPlayer.method_7346()
                DuelGUI.openArenaSelectMenu(serverPlayer)
            }
            SLOT_BO3 -> {
                // BO3 ends once a player has 2 wins, so at most 3 matches are played.
                state.bestOf = BestOf.BO3
                serverPlayer.method_7346()
                DuelGUI.openArenaSelectMenu(serverPlayer)
            }
            SLOT_BO5 -> {
                // BO5 needs 3 wins, so at most 5 matches are played.
                state.bestOf = BestOf.BO5
                serverPlayer.method_7346()
                DuelGUI.openArenaSelectMenu(serverPlayer)
            }
            SLOT_BACK -> {
                // Reset player selection
                state.bestOf = null
                serverPlayer.method_7346()

                // In 2v2 only the second opponent slot is cleared and the first is kept; in every
                // other mode the first opponent is cleared.
                if (state.mode == DuelMode.DUEL_2V2) {
                    state.opponent2Id = null
                    state.opponent2Name = null
                } else {
                    state.opponent1Id = null
                    state.opponent1Name = null
                }

                DuelGUI.openPlayerSelectMenu(serverPlayer, false)
            }
            SLOT_CANCEL -> {
                // Cancel duel setup
                DuelGUI.clearState(serverPlayer.method_5667())
                serverPlayer.method_7346()
            }
        }
    }

    /**
     * Always returns class_1799.field_8037 for every index, so shift-style transfers move nothing
     * out of the menu.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
}
