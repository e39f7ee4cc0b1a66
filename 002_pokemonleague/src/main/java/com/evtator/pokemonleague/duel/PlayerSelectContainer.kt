/*
 * Builds a six-row, 54-slot menu that lets a player pick a duel partner or an opponent from the
 * other online players, and routes each click to the next step of the duel setup. setupItems fills
 * the menu once, when it is built, and records in playerSlots which player's head sits in which
 * slot. The click handler then reads that map together with the per-player state held by DuelGUI.
 * It writes partner and opponent ids and names into that state, then closes this menu and opens
 * the next one: partner, first opponent, second opponent, then the BO menu.
 */
package com.evtator.pokemonleague.duel

import com.mojang.authlib.GameProfile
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
import net.minecraft.class_9296
import net.minecraft.class_9334
import java.util.UUID

/**
 * isPartnerSelect decides whether a clicked head fills the partner or an opponent, and where the
 * Back button leads.
 */
class PlayerSelectContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222,
    private val isPartnerSelect: Boolean
) : class_1707(
    class_3917.field_17327,
    containerId,
    playerInventory,
    class_1277(54),
    6
) {
    /**
     * Maps a menu slot index to the UUID and display name of the player whose head is shown there;
     * only slots holding heads have entries.
     */
    private val playerSlots = mutableMapOf<Int, Pair<UUID, String>>()

    companion object {
        // The bottom row covers slots 45 to 53, so Back sits in its first slot and Cancel in its
        // middle.
        const val SLOT_BACK = 45
        const val SLOT_CANCEL = 49
    }

    init {
        setupItems()
    }

    private fun setupItems() {
        // Without a DuelGUI state the menu stays empty, with no filler and no buttons.
        val state = DuelGUI.getState(serverPlayer.method_5667()) ?: return

        // Remplir avec des vitres
        for (i in 0 until method_7629().method_5439()) {
            method_7629().method_5447(i, class_1799(class_1802.field_8871).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            })
        }

        // Obtenir la liste des joueurs en ligne
        val server = serverPlayer.field_13995
        // Leaves out the viewer, the chosen partner, the first opponent and anyone DuelManager
        // refuses. This is why a partner can't be offered again as an opponent. A null server
        // yields an empty list and so shows the "no players" item.
        val onlinePlayers = server?.method_3760()?.method_14571()?.filter { player ->
            player.method_5667() != serverPlayer.method_5667() &&
            player.method_5667() != state.partnerId &&
            player.method_5667() != state.opponent1Id &&
            DuelManager.canPlayerDuel(player)
        } ?: emptyList()

        // Emplacements pour les joueurs (hors bordure)
        val playerSlotPositions = listOf(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        )

        // Afficher les têtes des joueurs
        onlinePlayers.take(playerSlotPositions.size).forEachIndexed { index, player ->
            val slot = playerSlotPositions[index]
            // Heads fill the inner 4×7 grid in list order; players past the 28th are not shown.
            val playerHead = createPlayerHead(player)
            method_7629().method_5447(slot, playerHead)
            // This map entry is what makes the slot clickable as a selection.
            playerSlots[slot] = player.method_5667() to player.method_5477().string
        }

        // Si aucun joueur disponible, afficher un message
        if (onlinePlayers.isEmpty()) {
            val noPlayersItem = class_1799(class_1802.field_8615)
            noPlayersItem.method_57379(
                class_9334.field_49631,
                class_2561.method_43470("Aucun joueur disponible").method_27692(class_124.field_1061)
            )
            noPlayersItem.method_57379(
                class_9334.field_49632,
                class_9290(
                    mutableListOf<class_2561>(
                        class_2561.method_43470("Attendez que d'autres joueurs").method_27692(class_124.field_1080),
                        class_2561.method_43470("soient disponibles pour un duel").method_27692(class_124.field_1080)
                    )
                )
            )
            // Slot 22 is in the middle of the grid, and it holds no head here because the list is
            // empty.
            method_7629().method_5447(22, noPlayersItem)
        }

        // Boutons Retour et Annuler
        method_7629().method_5447(SLOT_BACK, class_1799(class_1802.field_8107).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1054))
        })
        method_7629().method_5447(SLOT_CANCEL, class_1799(class_1802.field_8077).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Annuler").method_27692(class_124.field_1061))
        })
    }

    private fun createPlayerHead(player: class_3222): class_1799 {
        val head = class_1799(class_1802.field_8575)

        // Définir la texture du skin du joueur
        val gameProfile = GameProfile(player.method_5667(), player.method_5477().string)
        // The profile component is built from the player's UUID and name so the head is tied to
        // that player.
        head.method_57379(class_9334.field_49617, class_9296(gameProfile))

        // Définir le nom
        head.method_57379(
            class_9334.field_49631,
            class_2561.method_43470(player.method_5477().string).method_27695(
                class_124.field_1065,
                class_124.field_1067
            )
        )

        // Ajouter le lore avec les stats du joueur
        val lore = mutableListOf<class_2561>()
        // An empty line separates the name from the stats block.
        lore.add(class_2561.method_43473())

        // Obtenir les stats du joueur
        val profile = PlayerProfileManager.getOrCreateProfile(
            player.method_5667(),
            player.method_5477().string
        )
        val stats = profile.duelStats

        lore.add(class_2561.method_43470("Stats de Duel:").method_27692(class_124.field_1075))
        lore.add(class_2561.method_43470("  Victoires: ${stats.wins}").method_27692(class_124.field_1060))
        lore.add(class_2561.method_43470("  Defaites: ${stats.losses}").method_27692(class_124.field_1061))

        // Skipping the win rate when no games were played avoids dividing by zero.
        if (stats.wins + stats.losses > 0) {
            // The result is truncated, not rounded: 2 wins and 1 loss give 66.66…, shown as 66%.
            val winrate = (stats.wins.toDouble() / (stats.wins + stats.losses) * 100).toInt()
            lore.add(class_2561.method_43470("  Winrate: $winrate%").method_27692(class_124.field_1054))
        }

        lore.add(class_2561.method_43473())
        lore.add(class_2561.method_43470("Cliquez pour selectionner").method_27692(class_124.field_1080))

        head.method_57379(class_9334.field_49632, class_9290(lore))

        return head
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Slot ids outside 0–53 fall to the default handling. For slots inside the menu the
        // default handling never runs, so only the branches below react.
        if (slotId < 0 || slotId >= 54) {
            super.method_7593(slotId, button, clickType, player)
            return
        }

        // With no DuelGUI state, clicks inside the menu do nothing.
        val state = DuelGUI.getState(serverPlayer.method_5667()) ?: return

        when (slotId) {
            SLOT_CANCEL -> {
                // Cancel drops the whole duel setup state before closing, so nothing chosen so far
                // is kept.
                DuelGUI.clearState(serverPlayer.method_5667())
                serverPlayer.method_7346()
            }

            SLOT_BACK -> {
                serverPlayer.method_7346()
                if (isPartnerSelect) {
                    // Retour à la sélection du mode
                    DuelGUI.openModeSelectMenu(serverPlayer)
                } else {
                    // In 2v2 with no first opponent yet, this menu was choosing the first
                    // opponent. Going back clears the partner and reopens partner selection.
                    if (state.mode == DuelMode.DUEL_2V2 && state.opponent1Id == null) {
                        // Retour à la sélection du partenaire
                        state.partnerId = null
                        state.partnerName = null
                        DuelGUI.openPlayerSelectMenu(serverPlayer, true)
                    } else if (state.mode == DuelMode.DUEL_2V2 && state.opponent1Id != null) {
                        // On était en train de choisir l'adversaire 2 en 2v2
                        state.opponent1Id = null
                        state.opponent1Name = null
                        // With the first opponent set, this menu was choosing the second one, so
                        // only the first opponent is cleared before reopening opponent selection.
                        DuelGUI.openPlayerSelectMenu(serverPlayer, false)
                    } else {
                        // Retour au menu de selection du mode
                        DuelGUI.openModeSelectMenu(serverPlayer)
                    }
                }
            }

            else -> {
                // Filler and message slots have no map entry, so clicking them does nothing.
                val selectedPlayer = playerSlots[slotId] ?: return

                if (isPartnerSelect) {
                    // Sélection du partenaire
                    state.partnerId = selectedPlayer.first
                    state.partnerName = selectedPlayer.second
                    serverPlayer.method_7346()
                    // The new menu is built after partnerId is set, so its filter already leaves
                    // the partner out.
                    DuelGUI.openPlayerSelectMenu(serverPlayer, false)
                } else {
                    // Sélection de l'adversaire
                    if (state.mode == DuelMode.DUEL_1V1) {
                        state.opponent1Id = selectedPlayer.first
                        state.opponent1Name = selectedPlayer.second
                        serverPlayer.method_7346()
                        // In 1v1 a single opponent completes the lineup, so the flow moves
                        // straight to the BO menu.
                        DuelGUI.openBOSelectMenu(serverPlayer)
                    } else if (state.mode == DuelMode.DUEL_2V2) {
                        // Mode 2v2
                        if (state.opponent1Id == null) {
                            // Premier adversaire
                            state.opponent1Id = selectedPlayer.first
                            state.opponent1Name = selectedPlayer.second
                            serverPlayer.method_7346()
                            // Reopening the opponent menu rebuilds it, and because opponent1Id is
                            // now set the first opponent is filtered out.
                            DuelGUI.openPlayerSelectMenu(serverPlayer, false)
                        } else {
                            // Deuxième adversaire
                            state.opponent2Id = selectedPlayer.first
                            state.opponent2Name = selectedPlayer.second
                            serverPlayer.method_7346()
                            // The second opponent completes the 2v2 lineup. A mode other than 1v1
                            // or 2v2 matches neither branch, and the click does nothing.
                            DuelGUI.openBOSelectMenu(serverPlayer)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning the empty stack means a shift-click moves no items, whether from the menu or into
     * it.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
}
