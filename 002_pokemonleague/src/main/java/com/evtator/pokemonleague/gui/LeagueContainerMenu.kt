/*
 * Builds a 27-slot chest screen that displays league state and works as a set of buttons.
 * setupItems runs once from init: it fills every slot with filler glass, then places four items
 * whose look depends on the entry fee, the viewer's balance, the active session and spectating
 * state. method_7593 turns clicks on the register and spectate slots into calls to LeagueManager
 * or LeagueSpectatorManager, and it reads the session again at click time. Clicks on chest slots
 * never reach the default handling, so those slots never give or take items.
 */
package com.evtator.pokemonleague.gui

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.spectator.LeagueSpectatorManager
import net.minecraft.class_124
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
import net.minecraft.class_1277

/**
 * Backed by a new class_1277 of 27 slots shown as 3 rows. serverPlayer is the viewer that every
 * display choice and every click action refers to, whatever player argument the click handler
 * receives.
 */
class LeagueContainerMenu(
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
     * Items are placed only here, so the screen shows the state at the moment it opened and does
     * not refresh while it stays open.
     */
    init {
        setupItems()
    }

    private fun setupItems() {
        val config = PokemonLeagueMod.config
        val session = LeagueManager.getActiveSession()
        // The size comes from the container, 27 here, so the filler loop covers every slot,
        // including the four that are overwritten below.
        val size = this.method_7629().method_5439()

        // Remplir toutes les cases de verre
        for (i in 0 until size) {
            // Each slot gets its own new stack, titled with a single space under field_49631.
            val glass = class_1799(class_1802.field_8157)
            glass.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            this.method_7629().method_5447(i, glass)
        }

        // Prix (slot gauche)
        val priceItem = class_1799(class_1802.field_8695)
        priceItem.method_57379(class_9334.field_49631, class_2561.method_43470("Prix d'entree")
            .method_27695(class_124.field_1065, class_124.field_1067))

        // The balance is read once and used both for the affordability check and for the lore
        // line.
        val playerBalance = EconomyBridge.getBalance(serverPlayer)
        // This only affects colouring, and nothing is charged here. Example: with a fee of 500, a
        // balance of 500 gives true and a balance of 499 gives false.
        val canAfford = playerBalance >= config.entryFee

        // The line list under field_49632 holds the fee, a blank line from method_43473, and then
        // the balance, tinted field_1060 when canAfford is true and field_1061 otherwise.
        priceItem.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("${EconomyBridge.formatBalance(config.entryFee.toLong())} Pokedollars")
                .method_27692(class_124.field_1054),
            class_2561.method_43473(),
            class_2561.method_43470("Votre solde: ${EconomyBridge.formatBalance(playerBalance)} Pokedollars")
                .method_27692(if (canAfford) class_124.field_1060 else class_124.field_1061)
        )))
        this.method_7629().method_5447(SLOT_PRICE, priceItem)

        // Statut (slot milieu)
        val statusItem = if (session == null) {
            val item = class_1799(class_1802.field_8581)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Statut: LIBRE")
                .method_27695(class_124.field_1060, class_124.field_1067))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("La ligue est disponible!")
                    .method_27692(class_124.field_1080)
            )))
            item
        } else {
            val item = class_1799(class_1802.field_8879)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Statut: OCCUPEE")
                .method_27695(class_124.field_1061, class_124.field_1067))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Joueur: ${session.playerName}")
                    .method_27692(class_124.field_1054),
                class_2561.method_43470("Etage: ${session.currentStage}/7")
                    .method_27692(class_124.field_1080)
            )))
            item
        }
        this.method_7629().method_5447(SLOT_STATUS, statusItem)

        // Bouton d'inscription (slot droite)
        val registerItem = if (session == null) {
            val item = class_1799(class_1802.field_8477)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("S'inscrire")
                .method_27695(class_124.field_1060, class_124.field_1067))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Cliquez pour entrer dans la ligue!")
                    .method_27692(class_124.field_1080),
                class_2561.method_43470("Cout: ${EconomyBridge.formatBalance(config.entryFee.toLong())} Pokedollars")
                    .method_27692(class_124.field_1054)
            )))
            item
        } else if (session.playerId == serverPlayer.method_5667()) {
            // Joueur actuel peut quitter
            val item = class_1799(class_1802.field_8077)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Abandonner")
                .method_27695(class_124.field_1061, class_124.field_1067))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Cliquez pour quitter la ligue")
                    .method_27692(class_124.field_1080)
            )))
            item
        } else {
            // Autre joueur - bloque
            val item = class_1799(class_1802.field_8077)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Ligue Occupee")
                .method_27692(class_124.field_1061))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Attendez que la ligue soit libre")
                    .method_27692(class_124.field_1080)
            )))
            item
        }
        this.method_7629().method_5447(SLOT_REGISTER, registerItem)

        // Bouton spectateur (slot du bas au centre)
        val spectateItem = if (session != null && session.playerId != serverPlayer.method_5667()) {
            // Il y a une session active et ce n'est pas le joueur actuel
            if (LeagueSpectatorManager.isSpectating(serverPlayer)) {
                // Le joueur regarde déjà - afficher bouton arrêter
                val item = class_1799(class_1802.field_8449)
                item.method_57379(class_9334.field_49631, class_2561.method_43470("Arreter de regarder")
                    .method_27695(class_124.field_1054, class_124.field_1067))
                item.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Cliquez pour arreter le mode spectateur")
                        .method_27692(class_124.field_1080)
                )))
                item
            } else {
                // Le joueur ne regarde pas encore - afficher bouton regarder
                val item = class_1799(class_1802.field_27070)
                item.method_57379(class_9334.field_49631, class_2561.method_43470("Regarder")
                    .method_27695(class_124.field_1075, class_124.field_1067))
                item.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Cliquez pour regarder ${session.playerName}")
                        .method_27692(class_124.field_1080)
                )))
                item
            }
        } else {
            // Pas de session ou c'est le joueur qui participe
            val item = class_1799(class_1802.field_8871)
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Spectateur")
                .method_27692(class_124.field_1080))
            item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Aucune partie en cours a regarder")
                    .method_27692(class_124.field_1063)
            )))
            item
        }
        this.method_7629().method_5447(SLOT_SPECTATE, spectateItem)
    }

    /**
     * Every click on chest slots 0..26 is handled here and ends in an early return, so those
     * stacks can never be picked up or swapped. Only SLOT_REGISTER and SLOT_SPECTATE trigger
     * actions.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Les cases du coffre ne sont pas interactives, seuls les boutons configurés réagissent
        if (slotId in 0..26) {
            // The session is read again here instead of reusing what setupItems saw, so the action
            // follows the current state even when the displayed buttons are out of date.
            val session = LeagueManager.getActiveSession()

            when (slotId) {
                SLOT_REGISTER -> {
                    // Fermer le menu d'abord
                    serverPlayer.method_7346()

                    if (session == null) {
                        // Essayer d'inscrire
                        LeagueManager.startSession(serverPlayer)
                    } else if (session.playerId == serverPlayer.method_5667()) {
                        // Quitter la session
                        LeagueManager.quitSession(serverPlayer)
                    }
                }
                SLOT_SPECTATE -> {
                    // This is the same condition that decides how the spectate item looks. When it
                    // fails, the click does nothing and the menu stays open.
                    if (session != null && session.playerId != serverPlayer.method_5667()) {
                        // Fermer le menu d'abord
                        serverPlayer.method_7346()

                        // Acts as a toggle: a viewer who is already spectating is removed, and any
                        // other viewer is added.
                        if (LeagueSpectatorManager.isSpectating(serverPlayer)) {
                            // Arrêter de regarder
                            LeagueSpectatorManager.removeSpectator(serverPlayer)
                        } else {
                            // Commencer à regarder
                            LeagueSpectatorManager.addSpectator(serverPlayer)
                        }
                    }
                }
                else -> {}
            }
            return
        }
        // Ids outside 0..26, such as the player's own inventory slots, keep the default handling.
        super.method_7593(slotId, button, clickType, player)
    }

    override fun method_7601(player: class_1657, index: Int): class_1799 {
        // Always returns the empty stack constant, so shift-click transfers move nothing in either
        // direction.
        return class_1799.field_8037
    }

    companion object {
        /**
         * These index a grid 9 wide and 3 rows tall, counting rows and columns from 0. Slot 11 is
         * row 1, column 2; 13 is the centre of row 1; 15 is column 6; and 22 = 2*9+4 is the centre
         * of the bottom row.
         */
        const val SLOT_PRICE = 11      // Milieu gauche
        const val SLOT_STATUS = 13     // Centre
        const val SLOT_REGISTER = 15   // Milieu droite
        const val SLOT_SPECTATE = 22   // Bas centre
    }
}
