/*
 * Builds a three-row, 27-slot menu for one server player that offers a 1v1 duel, a 2v2 duel,
 * spectating or cancelling, and sends clicks on those slots into DuelGUI. The constructor fills
 * the whole container with blank-named filler and then places the four buttons. The click handler
 * looks up the player's pending state in DuelGUI by the player's id. It then either updates that
 * state or clears it, and hands control to the next DuelGUI menu.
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

class ModeSelectContainer(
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
     * Slot indices in a grid nine wide: 11, 13 and 15 sit at columns 2, 4 and 6 of the middle row
     * (slots 9 to 17), and 22 is column 4 of the bottom row (slots 18 to 26).
     */
    companion object {
        const val SLOT_1V1 = 11
        const val SLOT_2V2 = 15
        const val SLOT_SPECTATE = 13
        const val SLOT_CANCEL = 22
    }

    init {
        setupItems()
    }

    private fun setupItems() {
        // Every slot gets the filler first so that the four buttons written afterwards overwrite
        // it, and each remaining slot keeps a name of a single space.
        for (i in 0 until method_7629().method_5439()) {
            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            method_7629().method_5447(i, filler)
        }

        val item1v1 = class_1799(class_1802.field_8802)
        item1v1.method_57379(class_9334.field_49631, class_2561.method_43470("Duel 1v1").method_27695(class_124.field_1075, class_124.field_1067))
        val lore1v1 = mutableListOf<class_2561>()
        lore1v1.add(class_2561.method_43473())
        lore1v1.add(class_2561.method_43470("Combat solo contre").method_27692(class_124.field_1080))
        lore1v1.add(class_2561.method_43470("un autre joueur").method_27692(class_124.field_1080))
        lore1v1.add(class_2561.method_43473())
        lore1v1.add(class_2561.method_43470("Cliquez pour choisir").method_27692(class_124.field_1054))
        item1v1.method_57379(class_9334.field_49632, class_9290(lore1v1))
        method_7629().method_5447(SLOT_1V1, item1v1)

        val item2v2 = class_1799(class_1802.field_22022)
        item2v2.method_57379(class_9334.field_49631, class_2561.method_43470("Duel 2v2").method_27695(class_124.field_1076, class_124.field_1067))
        val lore2v2 = mutableListOf<class_2561>()
        lore2v2.add(class_2561.method_43473())
        lore2v2.add(class_2561.method_43470("Combat en equipe (Doubles)").method_27692(class_124.field_1080))
        lore2v2.add(class_2561.method_43470("2 joueurs vs 2 joueurs").method_27692(class_124.field_1080))
        lore2v2.add(class_2561.method_43473())
        lore2v2.add(class_2561.method_43470("Cliquez pour choisir").method_27692(class_124.field_1054))
        item2v2.method_57379(class_9334.field_49632, class_9290(lore2v2))
        method_7629().method_5447(SLOT_2V2, item2v2)

        // The duel count is read once, when the menu is built, so the shown number stays fixed
        // while this menu is open.
        val activeDuels = DuelManager.getActiveSessions()
        val spectateItem = class_1799(class_1802.field_8449)
        spectateItem.method_57379(class_9334.field_49631, class_2561.method_43470("Voir les Duels en Cours").method_27695(class_124.field_1060, class_124.field_1067))
        val loreSpectate = mutableListOf<class_2561>()
        loreSpectate.add(class_2561.method_43473())
        loreSpectate.add(class_2561.method_43470("${activeDuels.size} duel(s) en cours").method_27692(class_124.field_1054))
        loreSpectate.add(class_2561.method_43473())
        loreSpectate.add(class_2561.method_43470("Cliquez pour spectate").method_27692(class_124.field_1080))
        spectateItem.method_57379(class_9334.field_49632, class_9290(loreSpectate))
        method_7629().method_5447(SLOT_SPECTATE, spectateItem)

        val cancelItem = class_1799(class_1802.field_8077)
        cancelItem.method_57379(class_9334.field_49631, class_2561.method_43470("Annuler").method_27692(class_124.field_1061))
        method_7629().method_5447(SLOT_CANCEL, cancelItem)
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Clicks inside the menu's own 27 slots are handled here; the rest go to the player inventory
        if (slotId in 0 until 27) {
            // State is looked up by serverPlayer's id rather than by the click's player argument.
            // With no stored state, every click in the menu does nothing, Cancel included.
            val state = DuelGUI.getState(serverPlayer.method_5667()) ?: return
            // Clicks on filler slots match no branch and reach the return below without effect.
            when (slotId) {
                // The 1v1 and 2v2 branches keep the state and store the chosen mode in it before
                // opening player selection; the flag is true only for 2v2.
                SLOT_1V1 -> {
                    state.mode = DuelMode.DUEL_1V1
                    serverPlayer.method_7346()
                    DuelGUI.openPlayerSelectMenu(serverPlayer, false)
                }
                SLOT_2V2 -> {
                    state.mode = DuelMode.DUEL_2V2
                    serverPlayer.method_7346()
                    DuelGUI.openPlayerSelectMenu(serverPlayer, true)
                }
                SLOT_SPECTATE -> {
                    // Spectate and Cancel drop the stored state before anything else, so a later
                    // click in this menu finds none and returns early.
                    DuelGUI.clearState(serverPlayer.method_5667())
                    serverPlayer.method_7346()
                    DuelGUI.openActiveDuelsMenu(serverPlayer)
                }
                SLOT_CANCEL -> {
                    DuelGUI.clearState(serverPlayer.method_5667())
                    serverPlayer.method_7346()
                }
            }
            // Returning here keeps every click on slots 0 to 26 away from the superclass handling.
            return
        }
        super.method_7593(slotId, button, clickType, player)
    }

    /**
     * Ignores both arguments and returns the same constant stack for every slot index.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
}
