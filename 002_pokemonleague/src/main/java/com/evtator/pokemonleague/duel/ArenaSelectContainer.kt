/*
 * Builds a three-row, 27-slot menu that shows up to five arenas, each marked locked, available or
 * occupied, plus back and cancel buttons. setupItems runs once at construction and fills both the
 * grid and arenaSlots, which maps a slot to an arena ID only for arenas the player can pick. The
 * click handler reads that map together with the per-player DuelGUI state, which must already hold
 * the mode, best-of count and opponents. Picking an arena stores its ID in that state, closes the
 * menu, sends the invitation through DuelManager and then clears the state.
 */
package com.evtator.pokemonleague.duel

import com.evtator.pokemonleague.gym.GymManager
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
import java.util.UUID

class ArenaSelectContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    companion object {
        /**
         * Both buttons sit in the bottom row, apart from the arena slots 2 to 6, so a click on
         * them never reaches the arena lookup.
         */
        const val SLOT_CANCEL = 22
        const val SLOT_BACK = 18
    }

    // Stocke l'association slot -> arena ID pour les arenes disponibles
    private val arenaSlots = mutableMapOf<Int, String>()

    /**
     * The grid and arenaSlots reflect arena status when the menu opens; they are not refreshed
     * while it stays open.
     */
    init {
        setupItems()
    }

    // Slots des arenes (max 5)
    // Layout:
    // 0  1  2  3  4  5  6  7  8
    // 9  10 11 12 13 14 15 16 17
    // 18 19 20 21 22 23 24 25 26

    // Slots 2, 3, 4, 5, 6 pour les arenes (centrees)
    // Bouton retour en 18, annuler en 22

    private fun setupItems() {
        // Remplir tout l'inventaire avec des items de fond
        for (i in 0 until method_7629().method_5439()) {
            // Every slot first gets a background item with a blank name, so slots left unused show
            // filler rather than being empty.
            val pane = class_1799(class_1802.field_8871)
            pane.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            method_7629().method_5447(i, pane)
        }

        // Recuperer TOUTES les arenes (pas seulement celles de champion)
        val allArenas = DuelManager.getAllArenasWithStatus()

        // Recuperer le profil du joueur pour verifier les badges
        val playerProfile = PlayerProfileManager.getProfile(serverPlayer.method_5667())

        // Positions des slots pour les arenes (max 5)
        val arenaPositions = listOf(2, 3, 4, 5, 6)

        // Afficher chaque arene (max 5)
        allArenas.take(arenaPositions.size).forEachIndexed { index, (arenaId, available) ->
            val slotIndex = arenaPositions[index]
            // With seven arenas, take(5) keeps the first five, and index 0 goes to slot 2. If the
            // gym config has no entry for index 1, slot 3 keeps its filler and gets no arenaSlots
            // entry, so clicks on it do nothing.
            val gym = GymManager.getGymConfig().getGym(arenaId) ?: return@forEachIndexed

            // Verifier si le joueur a le badge requis
            val requiredBadge = gym.requiredBadge
            val hasRequiredBadge = if (requiredBadge == null) {
                true // Pas de badge requis
            } else {
                // A missing profile, or a badge that is absent or not obtained, counts as not
                // owned, so the arena shows as locked.
                playerProfile?.badges?.getBadgeById(requiredBadge)?.obtained ?: false
            }

            val item = if (!hasRequiredBadge) {
                class_1799(class_1802.field_8333) // Verrouillee - badge manquant
            } else if (available) {
                class_1799(class_1802.field_8733) // Disponible
            } else {
                class_1799(class_1802.field_8793) // Occupee
            }

            // Locked is checked before occupied, so an occupied arena the player cannot enter
            // still shows the locked color.
            val nameColor = when {
                !hasRequiredBadge -> class_124.field_1063
                !available -> class_124.field_1061
                else -> class_124.field_1060
            }
            item.method_57379(class_9334.field_49631, class_2561.method_43470(gym.gymName).method_27695(nameColor, class_124.field_1067))

            val lore = mutableListOf<class_2561>()
            lore.add(class_2561.method_43473())

            // Type de l'arene
            val typeDisplay = gym.type.replaceFirstChar { it.uppercase() }
            lore.add(class_2561.method_43470("Type: $typeDisplay").method_27692(class_124.field_1054))

            lore.add(class_2561.method_43473())

            if (!hasRequiredBadge) {
                lore.add(class_2561.method_43470("VERROUILLEE").method_27692(class_124.field_1063))
                // Trouver le nom du badge requis
                val badgeName = GymManager.getGymConfig().gyms.find { it.badgeId == requiredBadge }?.badgeName ?: requiredBadge
                lore.add(class_2561.method_43470("Badge requis: $badgeName").method_27692(class_124.field_1080))
            } else if (available) {
                lore.add(class_2561.method_43470("DISPONIBLE").method_27692(class_124.field_1060))
                lore.add(class_2561.method_43470("Cliquez pour selectionner").method_27692(class_124.field_1080))
                // Only unlocked and free arenas are registered, which is what makes the other
                // arena slots ignore clicks.
                arenaSlots[slotIndex] = arenaId
            } else {
                lore.add(class_2561.method_43470("OCCUPEE").method_27692(class_124.field_1061))
                lore.add(class_2561.method_43470("Un combat est en cours").method_27692(class_124.field_1080))
            }

            item.method_57379(class_9334.field_49632, class_9290(lore))
            method_7629().method_5447(slotIndex, item)
        }

        // Bouton retour
        val backItem = class_1799(class_1802.field_8107)
        backItem.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1054))
        method_7629().method_5447(SLOT_BACK, backItem)

        // Bouton annuler
        val cancelItem = class_1799(class_1802.field_8077)
        cancelItem.method_57379(class_9334.field_49631, class_2561.method_43470("Annuler").method_27692(class_124.field_1061))
        method_7629().method_5447(SLOT_CANCEL, cancelItem)
    }

    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        // Clicks outside the 27 menu slots, including negative indices, go to the default
        // handling. Clicks inside the grid never reach super, so the filler and button items
        // cannot be taken.
        if (slotIndex < 0 || slotIndex >= 27) {
            super.method_7593(slotIndex, button, actionType, player)
            return
        }

        // Without a stored DuelGUI state the click is dropped.
        val state = DuelGUI.getState(serverPlayer.method_5667()) ?: return

        when (slotIndex) {
            SLOT_BACK -> {
                // Retour au choix du nombre de combats
                state.arenaId = null
                state.bestOf = null
                serverPlayer.method_7346()
                DuelGUI.openBOSelectMenu(serverPlayer)
            }
            SLOT_CANCEL -> {
                // Annuler
                DuelGUI.clearState(serverPlayer.method_5667())
                serverPlayer.method_7346()
            }
            else -> {
                // Verifier si c'est une arene
                val arenaId = arenaSlots[slotIndex]
                if (arenaId != null) {
                    // The ID is written into state before sendDuelInvitation reads it, and the
                    // state is cleared only after the invitation is built.
                    state.arenaId = arenaId

                    // Fermer le menu et envoyer l'invitation
                    serverPlayer.method_7346()
                    sendDuelInvitation(serverPlayer, state)

                    // Nettoyer l'etat
                    DuelGUI.clearState(serverPlayer.method_5667())
                }
            }
        }
    }

    private fun sendDuelInvitation(player: class_3222, state: DuelGUIState) {
        // If any required choice is missing, nothing is sent and the player gets no message.
        val mode = state.mode ?: return
        val bestOf = state.bestOf ?: return
        val arenaId = state.arenaId ?: return

        val challengerTeam: List<UUID>
        val challengerNames: List<String>
        val challengedTeam: List<UUID>
        val challengedNames: List<String>

        // Team 1 is always the clicking player's side. For 1v1 each team has one member; any other
        // mode builds two-member teams from the partner and both opponents.
        if (mode == DuelMode.DUEL_1V1) {
            challengerTeam = listOf(player.method_5667())
            challengerNames = listOf(player.method_5477().string)
            challengedTeam = listOf(state.opponent1Id!!)
            challengedNames = listOf(state.opponent1Name!!)
        } else {
            challengerTeam = listOf(player.method_5667(), state.partnerId!!)
            challengerNames = listOf(player.method_5477().string, state.partnerName!!)
            challengedTeam = listOf(state.opponent1Id!!, state.opponent2Id!!)
            challengedNames = listOf(state.opponent1Name!!, state.opponent2Name!!)
        }

        val invitation = DuelManager.createInvitation(
            initiator = player,
            mode = mode,
            bestOf = bestOf,
            arenaId = arenaId,
            team1Ids = challengerTeam,
            team1Names = challengerNames,
            team2Ids = challengedTeam,
            team2Names = challengedNames
        )

        // The confirmation is only sent when createInvitation returns an invitation; a null result
        // gives the player no feedback from here.
        if (invitation != null) {
            player.method_43496(
                class_2561.method_43470("Invitation de duel envoyee! En attente des reponses...").method_27692(class_124.field_1060)
            )
        }
    }

    /**
     * Always returns class_1799.field_8037 without calling super, so this override never moves a
     * stack itself for any slot.
     */
    override fun method_7601(player: class_1657, slot: Int): class_1799 {
        return class_1799.field_8037
    }
}
