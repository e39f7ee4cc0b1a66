package com.evtator.pokemonleague.ranked

import com.mojang.authlib.GameProfile
import com.evtator.pokemonleague.profile.PlayerProfileManager
import java.util.UUID
import net.minecraft.class_124
import net.minecraft.class_1707
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3917
import net.minecraft.class_9290
import net.minecraft.class_9296
import net.minecraft.class_9334

/**
 * GUI Minecraft pour afficher le classement Top 10 des joueurs Ranked.
 */
class LeaderboardContainer(
    containerId: Int,
    playerInventory: net.minecraft.class_1661,
    private val serverPlayer: net.minecraft.class_3222,
    private val is2v2: Boolean
) : class_1707(
    class_3917.field_18666, // GENERIC_9x4
    containerId,
    playerInventory,
    net.minecraft.class_1277(36), // 4 rows * 9 columns
    4
) {

    init {
        setupItems()
    }

    private fun setupItems() {
        val container = this.method_7629()

        // Initialisation du menu vide avec des panneaux de verre gris
        val filler = class_1799(class_1802.field_8871)
        filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        // Every slot gets filler first, so heads and buttons placed later overwrite it.
        for (i in 0 until 36) {
            container.method_5447(i, filler.method_7972())
        }

        // Récupération des 10 meilleurs joueurs en fonction du mode
        val topPlayers = if (is2v2) {
            // The limit of 10 fills row 2 and the first three slots of row 3, clear of slots 4 and
            // 31.
            PlayerProfileManager.getTopRanked2v2(10)
        } else {
            PlayerProfileManager.getTopRanked1v1(10)
        }

        // Affichage des têtes des joueurs aux emplacements indexés
        // Emplacements dispos : lignes intermédiaires du coffre
        val startSlot = 10
        topPlayers.forEachIndexed { index, profile ->
            // 7 têtes par ligne, à partir de la deuxième colonne
            val slot = startSlot + index % 7 + (index / 7) * 9
            // Guards against writing past the 36 slots if more entries than the layout allows come
            // back.
            if (slot < 36) {
                val stats = profile.rankedStats
                val elo = if (is2v2) stats.elo2v2 else stats.elo1v1
                val rank = RankedRank.fromElo(elo)

                val wins = if (is2v2) stats.wins2v2 else stats.wins1v1
                val losses = if (is2v2) stats.losses2v2 else stats.losses1v1

                // Couleur distinctive des médailles pour les 3 premiers
                val medalColor = when (index) {
                    0 -> class_124.field_1065 // Or
                    1 -> class_124.field_1080 // Argent
                    2 -> class_124.field_1061 // Bronze
                    else -> class_124.field_1068 // Blanc
                }

                // Création de la tête du joueur
                val head = class_1799(class_1802.field_8575) // PLAYER_HEAD
                try {
                    // UUID.fromString throws on a malformed playerId; the head is then kept
                    // without a profile, still with its name and lore.
                    head.method_57379(class_9334.field_49617, class_9296(GameProfile(UUID.fromString(profile.playerId), profile.playerName)))
                } catch (e: Exception) {
                    // Fallback si le UUID est invalide
                }

                // Titre avec medaille
                head.method_57379(class_9334.field_49631, class_2561.method_43470("#${index + 1} ${profile.playerName}").method_27695(medalColor, class_124.field_1067))

                // Lore détaillé
                head.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Rang: ${rank.displayName}").method_27692(rank.color),
                    class_2561.method_43470("ELO: $elo").method_27692(class_124.field_1054),
                    class_2561.method_43470("W/L: $wins/$losses").method_27692(class_124.field_1080)
                )))

                container.method_5447(slot, head)
            }
        }

        // Bouton de bascule (Toggle) 1v1 <-> 2v2
        val modeStack = class_1799(class_1802.field_8857)
        val currentMode = if (is2v2) "2v2" else "1v1"
        val otherMode = if (is2v2) "1v1" else "2v2"
        modeStack.method_57379(class_9334.field_49631, class_2561.method_43470("Mode: $currentMode").method_27695(class_124.field_1054, class_124.field_1067))
        modeStack.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Cliquez pour $otherMode").method_27692(class_124.field_1080)
        )))
        // Slot 4 is top-row center, outside the head slots.
        container.method_5447(4, modeStack)

        // Bouton de retour au menu principal
        val backStack = class_1799(class_1802.field_8107)
        backStack.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1068))
        container.method_5447(31, backStack)
    }

    /**
     * The base click handling is never called, so other click types and slots do nothing.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: net.minecraft.class_1713, player: net.minecraft.class_1657) {
        // Bloquer le déplacement d'items de l'inventaire du joueur
        if (clickType == net.minecraft.class_1713.field_7790) {
            // These slot numbers must match where setupItems places the mode toggle and back
            // button.
            if (slotId == 4) {
                // Basculer sur le mode opposé
                RankedGUI.openLeaderboardMenu(serverPlayer, !is2v2)
            } else if (slotId == 31) {
                // Retourner au menu principal
                RankedGUI.openMainMenu(serverPlayer)
            }
        }
    }

    /**
     * Never returns the slot's item, so no stack is transferred from here.
     */
    override fun method_7601(player: net.minecraft.class_1657, slotIndex: Int): net.minecraft.class_1799 {
        return net.minecraft.class_1799.field_8037
    }

    /**
     * Stays valid for any player, with no distance or state check.
     */
    override fun method_7597(player: net.minecraft.class_1657): Boolean = true
}
