/*
 * Builds a one-row, nine-slot menu that shows a player's ranked queue wait and lets them leave the
 * queue from it. The constructor fills every slot once from RankedQueue and RankedManager.config,
 * so the figures are a snapshot taken when the menu opens and do not refresh. Slot 4 holds the
 * wait details only when the player has a queue entry, and slot 8 is the cancel button. Click
 * handling replaces the default item movement, so no stack can be taken out, and a click on slot 8
 * removes the player from the queue and closes the menu.
 */
package com.evtator.pokemonleague.ranked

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

// ============================================================================
// MENU ATTENTE DE FILE
// ============================================================================

class QueueStatusContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_18664, containerId, playerInventory, class_1277(9), 1) {

    init {
        // Runs after the superclass constructor has created the nine-slot inventory that
        // setupItems writes into.
        setupItems()
    }

    private fun setupItems() {
        val inv = this.method_7629()
        val playerUuid = serverPlayer.method_5667()
        // Null when the player is not queued; slot 4 then keeps the filler and only the cancel
        // button is useful.
        val entry = RankedQueue.getQueueEntry(playerUuid)

        // Fond
        val fillerStack = class_1799(class_1802.field_8581).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        }
        for (i in 0..8) {
            // Each slot gets its own copy so no stack is shared between slots; slots 4 and 8 are
            // overwritten afterwards.
            inv.method_5447(i, fillerStack.method_7972())
        }

        // Info attente
        if (entry != null) {
            val waitTime = entry.getWaitTimeSeconds()
            // The phase is worked out from the config as it stands at this moment.
            val phase = entry.getCurrentPhase(RankedManager.config)
            // Counts only the players queued in the same mode as this entry.
            val playerCount = RankedQueue.getQueueSize(entry.mode)

            val clockStack = class_1799(class_1802.field_8449).apply {
                method_57379(
                    class_9334.field_49631,
                    class_2561.method_43470("Recherche en cours...")
                        .method_27695(class_124.field_1060, class_124.field_1067)
                )

                val lore = listOf(
                    class_2561.method_43470("Mode: ${entry.mode.displayName}")
                        .method_27692(class_124.field_1080),
                    class_2561.method_43470("Temps: ${waitTime}s")
                        .method_27692(class_124.field_1054),
                    class_2561.method_43470("Phase: ${phase.displayName}")
                        .method_27692(class_124.field_1075),
                    class_2561.method_43470("Joueurs en file: $playerCount")
                        .method_27692(class_124.field_1068)
                )
                // The four lines become the item's lore in this order: mode, seconds waited,
                // phase, queue size.
                method_57379(class_9334.field_49632, class_9290(lore))
            }
            inv.method_5447(4, clockStack)
        }

        // Slot 9 - Annuler
        val annulerStack = class_1799(class_1802.field_8077).apply {
            method_57379(
                class_9334.field_49631,
                class_2561.method_43470("Annuler")
                    .method_27695(class_124.field_1061, class_124.field_1067)
            )
        }
        // Index 8 is the ninth and last slot of the row, the same slot the click check below
        // tests.
        inv.method_5447(8, annulerStack)
    }

    /**
     * The superclass is not called, so every click except the one handled below is ignored and
     * nothing can leave the menu.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Only a normal click on slot 8 counts; other click types on that slot do nothing.
        if (clickType == class_1713.field_7790 && slotId == 8) {
            // When removal returns false, the menu stays open and no message is sent.
            if (RankedQueue.removeFromQueue(serverPlayer.method_5667())) {
                serverPlayer.method_7346()
                serverPlayer.method_43496(
                    class_2561.method_43470("Vous avez quitte la file d'attente.")
                        .method_27694 { it.method_36139(0xFFAA00) }
                )
            }
        }
    }

    /**
     * Shift-clicking moves nothing because an empty stack is always returned.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 = class_1799.field_8037
    /**
     * The menu stays valid for any player, with no distance or state check.
     */
    override fun method_7597(player: class_1657): Boolean = true
}
