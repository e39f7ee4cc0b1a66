/*
 * Builds a 36-slot, four-row chest-style menu that lists the duels under way and lets the viewing
 * player join one as a spectator. The constructor fills every slot once, then lays one item per
 * active session onto a fixed grid, and records in duelSlots only the sessions whose arena badge
 * rule the viewer meets. The click handler reads that map, so duels the viewer lacks access to are
 * shown but do nothing when clicked. The contents are built once and are not refreshed while the
 * menu stays open.
 */
package com.evtator.pokemonleague.duel

import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import java.util.UUID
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

/**
 * GUI avec les duels en cours
 */
class ActiveDuelsContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

    /**
     * Maps a menu slot index to the session it opens. It holds only accessible duels, so a missing
     * key means a filler, locked or placeholder slot.
     */
    private val duelSlots = mutableMapOf<Int, UUID>()

    companion object {
        // Row 3, column 4 of the nine-wide grid (27 + 4).
        const val SLOT_BACK = 31
    }

    init {
        setupItems()
    }

    private fun setupItems() {
        // Remplir le fond
        for (i in 0 until method_7629().method_5439()) {
            // Every slot gets the filler first, so the duel and back items set later overwrite it.
            val glass = class_1799(class_1802.field_8871)
            glass.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            method_7629().method_5447(i, glass)
        }

        // Copies the sessions into a list so each index below points at a fixed session while the
        // slots are built.
        val activeDuels = DuelManager.getActiveSessions().toList()

        if (activeDuels.isEmpty()) {
            val noDuels = class_1799(class_1802.field_8615)
            noDuels.method_57379(class_9334.field_49631, 
                class_2561.method_43470("Aucun duel en cours").method_27692(class_124.field_1061))
        
            val lore = mutableListOf<class_2561>()
            lore.add(class_2561.method_43470("Revenez plus tard!").method_27692(class_124.field_1080))
            noDuels.method_57379(class_9334.field_49632, class_9290(lore))
            // Slot 13 is the middle of the second row. With no duels, duelSlots stays empty and
            // only the back button reacts.
            method_7629().method_5447(13, noDuels)
        } else {
            // These are columns 1 to 7 of rows 1 and 2, skipping both edge columns. Only the first
            // 14 sessions are shown; any beyond that get no slot.
            val duelSlotPositions = listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25)

            // Verifier si le joueur a la badge de l'arene
            val playerProfile = PlayerProfileManager.getProfile(serverPlayer.method_5667())
            
            duelSlotPositions.forEachIndexed { index, slot ->
                if (index < activeDuels.size) {
                    val session = activeDuels[index]
                    val item = createDuelItem(session)
                    method_7629().method_5447(slot, item)
                
                    // Verifier l'acces a l'arene
                    val gymData = GymManager.getGymConfig().getGym(session.arenaId)
                    // No gym entry or no required badge means open access. A required badge with a
                    // missing profile or badge entry counts as no access.
                    val hasAccess = if (gymData?.requiredBadge == null) {
                        true
                    } else {
                        playerProfile?.badges?.getBadgeById(gymData.requiredBadge)?.obtained ?: false
                    }
                
                    if (hasAccess) {
                        duelSlots[slot] = session.sessionId
                    }
                }
            }
        }

        // Bouton retour
        val back = class_1799(class_1802.field_8107)
        back.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1054))
        method_7629().method_5447(SLOT_BACK, back)
    }

    /**
     * Returns the display item for one session, with the lore lines in a fixed order. For a duel
     * the viewer cannot access, it returns a separate locked item in place of the normal one.
     */
    private fun createDuelItem(session: DuelSession): class_1799 {
        // Any mode other than DUEL_1V1 is labelled "2v2".
        val modeText = if (session.mode == DuelMode.DUEL_1V1) "1v1" else "2v2"
        val gymData = GymManager.getGymConfig().getGym(session.arenaId)
        // Falls back to the raw arena id when the gym config has no entry for it.
        val arenaName = gymData?.gymName ?: session.arenaId

        val item = class_1799(class_1802.field_8845)
        item.method_57379(class_9334.field_49631,
            class_2561.method_43470("Duel $modeText - ${session.bestOf.displayName}")
                .method_27695(class_124.field_1065, class_124.field_1067))

        val lore = mutableListOf<class_2561>()
        lore.add(class_2561.method_43473())

        // Equipe 1
        val team1Names = session.team1.joinToString(", ") { it.playerName }
        lore.add(class_2561.method_43470("Equipe 1: $team1Names").method_27692(class_124.field_1078))

        // Equipe 2
        val team2Names = session.team2.joinToString(", ") { it.playerName }
        lore.add(class_2561.method_43470("Equipe 2: $team2Names").method_27692(class_124.field_1061))

        lore.add(class_2561.method_43473())

        // Informations
        lore.add(class_2561.method_43470("Arene: $arenaName").method_27692(class_124.field_1080))
        lore.add(class_2561.method_43470("Score: ${session.getScoreString()}").method_27692(class_124.field_1054))
        lore.add(class_2561.method_43470("Match: ${session.currentMatch}").method_27692(class_124.field_1068))

        // Nombre de spectateurs
        val spectatorCount = DuelSpectatorManager.getSpectatorCount(session.sessionId)
        // The spectator line appears only when someone is watching, so a duel with no viewers
        // shows no count.
        if (spectatorCount > 0) {
            lore.add(class_2561.method_43470("Spectateurs: $spectatorCount").method_27692(class_124.field_1075))
        }

        lore.add(class_2561.method_43473())

        // Verifier acces
        val playerProfile = PlayerProfileManager.getProfile(serverPlayer.method_5667())
        // Same rule as in setupItems. The two must stay in step, or the lore would say "click" on
        // a slot that has no entry in duelSlots.
        val hasAccess = if (gymData?.requiredBadge == null) {
            true
        } else {
            playerProfile?.badges?.getBadgeById(gymData.requiredBadge)?.obtained ?: false
        }

        // Afficher la badge requise 
        if (hasAccess) {
            lore.add(class_2561.method_43470("Cliquez pour spectate!").method_27692(class_124.field_1060))
        } else {
            // Finds the gym that awards the required badge to show its badge name, and falls back
            // to the raw badge id.
            val requiredBadgeName = GymManager.getGymConfig().gyms
                .firstOrNull { it.badgeId == gymData?.requiredBadge }?.badgeName ?: gymData?.requiredBadge
            lore.add(class_2561.method_43470("BADGE REQUIS: $requiredBadgeName").method_27692(class_124.field_1061))

            val lockedItem = class_1799(class_1802.field_8871)
            lockedItem.method_57379(class_9334.field_49631,
                class_2561.method_43470("Duel $modeText - ${session.bestOf.displayName}")
                    .method_27695(class_124.field_1063, class_124.field_1067))
            // The locked item reuses the full lore, including the badge line, and the item built
            // above is dropped.
            lockedItem.method_57379(class_9334.field_49632, class_9290(lore))
            return lockedItem
        }

        item.method_57379(class_9334.field_49632, class_9290(lore))
        return item
    }

    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Slot ids outside 0–35 are not menu slots, so they go to the default handling. Clicks on
        // menu slots never reach it.
        if (slotId < 0 || slotId >= 36) {
            super.method_7593(slotId, button, clickType, player)
            return
        }

        when (slotId) {
            SLOT_BACK -> {
                // Closes this menu before opening the mode menu, so the new screen replaces this
                // one.
                serverPlayer.method_7346()
                DuelGUI.openModeSelectMenu(serverPlayer)
            }
            else -> {
                // Cliquer sur un duel pour spectate
                val sessionId = duelSlots[slotId]
                if (sessionId != null) {
                    // The menu is closed before the spectator is added, whatever that call then
                    // does with the player.
                    serverPlayer.method_7346()
                    DuelSpectatorManager.addSpectator(serverPlayer, sessionId)
                }
            }
        }
    }

    override fun method_7601(player: class_1657, index: Int): class_1799 {
        // Returns the same constant stack for every index without moving any items.
        return class_1799.field_8037
    }
}
