/*
 * Builds a 27-slot chest menu that shows a player's five gym badges and their league progress, and
 * sends clicks on it to other menus. The init block calls setupItems once. That method reads the
 * player's profile badges and the gym config, fills every slot with a blank filler, then
 * overwrites the five badge slots, the progress slot and the back slot. Clicks on the menu's own
 * slots are consumed here: badge slots open the matching gym menu and the back slot opens the main
 * menu. Clicks outside the 27 slots go to the parent class.
 */
package com.evtator.pokemonleague.menu

import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import java.text.SimpleDateFormat
import java.util.Date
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
 * Menu d'affichage des badges du joueur
 * Montre les 5 badges d'arene et la progression vers la ligue
 */
class BadgesMenuContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    /**
     * Badge slots 0 to 4 follow gym order. The same slot-to-gym mapping appears in badgeData and
     * in method_7593, so moving a slot means changing all three places.
     */
    companion object {
        // Slots des badges
        const val SLOT_ROCK = 0
        const val SLOT_WATER = 1
        const val SLOT_ELECTRIC = 2
        const val SLOT_GRASS = 3
        const val SLOT_PSYCHIC = 4
        // Slot de progression (ligue)
        const val SLOT_PROGRESS = 13
        // Slot retour
        const val SLOT_BACK = 22
    }

    /**
     * Content is built once, at construction, so the items show the profile as it stood when the
     * menu was created.
     */
    init {
        setupItems()
    }

    private fun setupItems() {
        val uuid = serverPlayer.method_5667()
        val playerName = serverPlayer.method_5477().string
        val profile = PlayerProfileManager.getOrCreateProfile(uuid, playerName)
        val badges = profile.badges
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")

        // Remplir tous les slots avec un objet de fond
        for (i in 0 until method_7629().method_5439()) {
            val filler = class_1799(class_1802.field_8157).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            }
            method_7629().method_5447(i, filler)
        }

        // Badges des arenes
        val badgeData = listOf(
            Triple(SLOT_ROCK, badges.rockBadge, "rock"),
            Triple(SLOT_WATER, badges.cascadeBadge, "water"),
            Triple(SLOT_ELECTRIC, badges.thunderBadge, "electric"),
            Triple(SLOT_GRASS, badges.rainbowBadge, "grass"),
            Triple(SLOT_PSYCHIC, badges.marshBadge, "psychic")
        )

        // Each gymId must match a key in GymManager's config. A null from getGym only drops the
        // arena and champion lines from the lore; the badge item is still placed.
        for ((slot, badge, gymId) in badgeData) {
            val gymData = GymManager.getGymConfig().getGym(gymId)
            val item = if (badge.obtained) {
                // Badge obtenu
                class_1799(class_1802.field_8137).apply {
                    method_57379(
                        class_9334.field_49631,
                        class_2561.method_43470(badge.badgeName).method_27695(class_124.field_1060, class_124.field_1067)
                    )

                    val lore = mutableListOf<class_2561>()
                    lore.add(class_2561.method_43470("OBTENU").method_27692(class_124.field_1060))
                    lore.add(class_2561.method_43473())
                    // obtainedDate is optional. When present it goes through Date(Long), so it is
                    // read as milliseconds since the epoch and printed with the dd/MM/yyyy pattern
                    // in the JVM's default time zone.
                    badge.obtainedDate?.let {
                        lore.add(class_2561.method_43470("Date: ${dateFormat.format(Date(it))}").method_27692(class_124.field_1080))
                    }
                    lore.add(class_2561.method_43470("Tentatives: ${badge.attempts}").method_27692(class_124.field_1080))
                    if (gymData != null) {
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("Arene: ${gymData.gymName}").method_27692(class_124.field_1075))
                        lore.add(class_2561.method_43470("Champion: ${gymData.championName}").method_27692(class_124.field_1068))
                    }

                    method_57379(class_9334.field_49632, class_9290(lore))
                }
            } else {
                // Badge non obtenu - objet different selon si le defi est possible
                val canChallenge = PlayerProfileManager.canChallengeGym(uuid, gymData?.gymNumber ?: 1)
                // canChallenge picks both the item type and the name colour, so a challengeable
                // badge looks different from a locked one.
                class_1799(if (canChallenge) class_1802.field_8298 else class_1802.field_8077).apply {
                    method_57379(
                        class_9334.field_49631,
                        class_2561.method_43470(badge.badgeName).method_27692(
                            if (canChallenge) class_124.field_1054 else class_124.field_1063
                        )
                    )

                    val lore = mutableListOf<class_2561>()
                    if (canChallenge) {
                        lore.add(class_2561.method_43470("Non obtenu").method_27692(class_124.field_1061))
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("Defiez l'arene pour l'obtenir!").method_27692(class_124.field_1054))
                    } else {
                        // Names the previous gym's badge, e.g. gym 3 shows "Requis: Badge
                        // Cascade". Gym 1, any other number or a missing gym falls to the generic
                        // text.
                        val requiredBadge = when (gymData?.gymNumber) {
                            2 -> "Badge Roche"
                            3 -> "Badge Cascade"
                            4 -> "Badge Foudre"
                            5 -> "Badge Prisme"
                            else -> "badge precedent"
                        }
                        lore.add(class_2561.method_43470("VERROUILLE").method_27692(class_124.field_1079))
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("Requis: $requiredBadge").method_27692(class_124.field_1061))
                    }
                    // Attempts appear here only after at least one try, while the obtained branch
                    // lists the count unconditionally.
                    if (badge.attempts > 0) {
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("Tentatives: ${badge.attempts}").method_27692(class_124.field_1080))
                    }
                    if (gymData != null) {
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("Arene: ${gymData.gymName}").method_27692(class_124.field_1075))
                        lore.add(class_2561.method_43470("Champion: ${gymData.championName}").method_27692(class_124.field_1068))
                    }

                    method_57379(class_9334.field_49632, class_9290(lore))
                }
            }
            method_7629().method_5447(slot, item)
        }

        // Bouton progression vers la ligue
        val badgeCount = badges.getCount()
        val progressItem = class_1799(class_1802.field_8287).apply {
            method_57379(
                class_9334.field_49631,
                class_2561.method_43470("Progression: $badgeCount/5 badges").method_27695(class_124.field_1075, class_124.field_1067)
            )

            val lore = mutableListOf<class_2561>()
            lore.add(class_2561.method_43473())

            // Barre de progression
            val progressBar = buildString {
                for (i in 0 until badgeCount) append("§a█")
                for (i in 0 until (5 - badgeCount)) append("§7█")
            }
            lore.add(class_2561.method_43470(progressBar))
            lore.add(class_2561.method_43473())

            if (badges.canAccessLeague()) {
                lore.add(class_2561.method_43470("LIGUE POKEMON DEBLOQUEE!").method_27695(class_124.field_1065, class_124.field_1067))
                lore.add(class_2561.method_43470("Utilisez /league pour y acceder").method_27692(class_124.field_1054))
            } else {
                // For example, 2 badges gives "3 badge(s) restant(s)".
                val remaining = 5 - badgeCount
                lore.add(class_2561.method_43470("$remaining badge(s) restant(s)").method_27692(class_124.field_1054))
                lore.add(class_2561.method_43470("pour debloquer la Ligue Pokemon").method_27692(class_124.field_1080))
            }

            method_57379(class_9334.field_49632, class_9290(lore))
        }
        method_7629().method_5447(SLOT_PROGRESS, progressItem)

        // Bouton retour
        val backItem = class_1799(class_1802.field_8107).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1054))
        }
        method_7629().method_5447(SLOT_BACK, backItem)
    }

    /**
     * A click on any slot from 0 to 26 returns without calling super, so the parent's click
     * handling never runs for the menu's own slots. Only the badge and back slots do anything; the
     * other indices in that range are simply ignored.
     */
    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        if (slotIndex in 0 until 27) {
            when (slotIndex) {
                // Clic sur un badge d'arene -> ouvrir le menu d'arene
                SLOT_ROCK, SLOT_WATER, SLOT_ELECTRIC, SLOT_GRASS, SLOT_PSYCHIC -> {
                    // Reverses the badgeData mapping; the else branch covers SLOT_PSYCHIC.
                    val gymId = when (slotIndex) {
                        SLOT_ROCK -> "rock"
                        SLOT_WATER -> "water"
                        SLOT_ELECTRIC -> "electric"
                        SLOT_GRASS -> "grass"
                        else -> "psychic"
                    }
                    // method_7346 is called on the player before the gym menu opens, in the same
                    // order the back button uses before the main menu.
                    serverPlayer.method_7346()
                    com.evtator.pokemonleague.gym.GymChestMenu.openMenu(serverPlayer, gymId)
                }
                SLOT_BACK -> {
                    serverPlayer.method_7346()
                    com.evtator.pokemonleague.menu.GlobalMenuGUI.openMainMenu(serverPlayer)
                }
            }
            return
        }
        // Only indices outside 0 to 26 reach the parent handler.
        super.method_7593(slotIndex, button, actionType, player)
    }

    /**
     * Returns the fixed class_1799.field_8037 for every slot without calling super.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 = class_1799.field_8037
}
