/*
 * Builds a partner-picking chest menu for one queue mode and turns clicks into invitations. The
 * init block takes a snapshot of eligible online players. setupItems then fills a 36-slot grid of
 * 9 columns: filler everywhere, a title at slot 4, one head per candidate in the inner 7 columns
 * of rows 1 to 3, and a back button at 31. method_7593 maps a clicked slot back to a list index
 * with the reverse of that layout, so the two formulas must change together.
 */
package com.evtator.pokemonleague.ranked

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

class PartnerSelectContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222,
    private val mode: QueueMode
) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

    /**
     * This list is fixed after init, so the menu does not refresh when players join or leave while
     * it is open.
     */
    private val availablePlayers: List<class_3222>

    init {
        // Snapshot taken once when the menu opens. Clicks index into this list, so its order must
        // match the slots drawn. The player themself and anyone who cannot join the queue are left
        // out, and the list is capped at 17, the heads that fit before the back button at 31.
        availablePlayers = serverPlayer.field_13995.method_3760().method_14571()
            .filter { it.method_5667() != serverPlayer.method_5667() }
            .filter { RankedManager.canPlayerJoinQueue(it) }
            .take(17)

        setupItems()
    }

    private fun setupItems() {
        val container = this.method_7629()

        // Fond décoratif
        val filler = class_1799(class_1802.field_8871)
        // The filler's name is set to a single space, so hovering it shows a blank label.
        filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        for (i in 0 until 36) {
            container.method_5447(i, filler.method_7972())
        }

        // Bouton mode en haut
        val modeButton = class_1799(class_1802.field_8788)
        modeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Choisir Partenaire")
            .method_27695(class_124.field_1054, class_124.field_1067))
        modeButton.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Mode: ${mode.displayName}").method_27692(class_124.field_1080),
            class_2561.method_43470("Cliquez sur un joueur pour l'inviter").method_27692(class_124.field_1068)
        )))
        container.method_5447(4, modeButton)

        // Afficher les joueurs disponibles
        if (availablePlayers.isEmpty()) {
            val noPlayers = class_1799(class_1802.field_8077)
            noPlayers.method_57379(class_9334.field_49631, class_2561.method_43470("Aucun joueur disponible")
                .method_27692(class_124.field_1061))
            container.method_5447(13, noPlayers)
        } else {
            availablePlayers.forEachIndexed { index, player ->
                val slot = 10 + (index % 7) + (index / 7) * 9
                if (slot < 31) {
                    val head = class_1799(class_1802.field_8575)
                    // If building the owner profile throws, the head keeps no owner but still
                    // shows the name and rank.
                    try {
                        head.method_57379(class_9334.field_49617,
                            class_9296(GameProfile(player.method_5667(), player.method_5477().string)))
                    } catch (e: Exception) {
                        // Si echec, on garde la tete generique
                    }
                    head.method_57379(class_9334.field_49631, class_2561.method_43470(player.method_5477().string)
                        .method_27692(class_124.field_1060))

                    val profile = PlayerProfileManager.getProfile(player.method_5667())
                    // Picks the 2v2 or 1v1 rating to match the mode, and falls back to 100 when
                    // the player has no profile or no ranked stats. The same number decides the
                    // rank shown.
                    val elo = if (mode.is2v2) profile?.rankedStats?.elo2v2 ?: 100 else profile?.rankedStats?.elo1v1 ?: 100
                    val rank = com.evtator.pokemonleague.ranked.RankedRank.fromElo(elo)

                    head.method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Rang: ${rank.displayName}").method_27692(rank.color),
                        class_2561.method_43470("ELO: $elo").method_27692(class_124.field_1054),
                        class_2561.method_43473(),
                        class_2561.method_43470("Cliquez pour inviter!").method_27692(class_124.field_1060)
                    )))

                    container.method_5447(slot, head)
                }
            }
        }

        // Bouton retour
        val back = class_1799(class_1802.field_8107)
        back.method_57379(class_9334.field_49631, class_2561.method_43470("Retour")
            .method_27692(class_124.field_1068))
        container.method_5447(31, back)
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Only one click type is handled. Super is never called, so no click moves items into or
        // out of this menu.
        if (clickType != class_1713.field_7790) return

        // Bouton retour
        if (slotId == 31) {
            RankedGUI.openMainMenu(serverPlayer)
            return
        }

        // Clic sur un joueur
        val row = slotId / 9
        val col = slotId % 9
        if (row in 1..3 && col in 1..7) {
            // This is the inverse of the placement formula: slot 28 is row 3, column 1, which
            // gives index 14. Slots 32 to 34 map to 18 to 20 and are dropped by the size check, as
            // is any slot whose head was never drawn.
            val index = (row - 1) * 7 + (col - 1)
            if (index < availablePlayers.size) {
                val partner = availablePlayers[index]
                invitePartner(partner)
            }
        }
    }

    private fun invitePartner(partner: class_3222) {
        // When no invitation is created the menu stays open, and the player's GUI state is cleared
        // in both cases.
        val invitation = RankedInvitationManager.createInvitation(serverPlayer, partner, mode)
        if (invitation != null) {
            serverPlayer.method_7346()
        }
        RankedGUI.clearState(serverPlayer.method_5667())
    }

    /**
     * Returns the same stack for every slot, so shift-clicking moves nothing.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 = class_1799.field_8037

    /**
     * Never reports the menu as invalid, whatever state the player is in.
     */
    override fun method_7597(player: class_1657): Boolean = true
}
