/*
 * Builds a 27-slot, three-row container screen for one gym, showing gym info, the viewer's badge,
 * their gym stats, the entry price, whether the gym is occupied, and a challenge button, and turns
 * clicks on two of those slots into gym actions. All displayed state is read once at construction
 * from PlayerProfileManager, GymManager and EconomyBridge and baked into item stacks, and nothing
 * rebuilds them while the screen is open. Clicks query GymManager again for the live session, so
 * the action taken can differ from what the button showed. Menu-slot clicks are never passed to
 * the superclass handler, and the quick-move override moves nothing.
 */
package com.evtator.pokemonleague.gym

import com.evtator.pokemonleague.economy.EconomyBridge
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
 * One instance is built for each opening, for one player and one gym. serverPlayer is both the
 * viewer whose profile and balance are shown and the player that clicks act on. The backing
 * container holds 27 slots in 3 rows, which is the 0..26 range the click handler treats as menu
 * slots.
 */
class GymContainerMenu(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222,
    private val gymData: GymData
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    /**
     * Slot indices in the 9-wide grid: the row is index / 9 and the column is index % 9. So 13 = 9
     * + 4 is the centre of the middle row, and 22 = 18 + 4 is the centre of the bottom row. Each
     * index must stay below 27.
     */
    companion object {
        const val SLOT_INFO = 2
        const val SLOT_BADGE = 4
        const val SLOT_STATS = 6
        const val SLOT_PRICE = 11
        const val SLOT_STATUS = 13
        const val SLOT_CHALLENGE = 15
        const val SLOT_CLOSE = 22
    }

    /**
     * Runs once, when the menu is constructed, so the items are a snapshot of that moment.
     */
    init {
        setupItems()
    }

    /**
     * Gathers all profile, session and balance data first, then fills every slot with filler and
     * overwrites the seven named slots. Each section below builds one stack with a title component
     * and a list of lore lines.
     */
    private fun setupItems() {
        val playerId = serverPlayer.method_5667()
        val profile = PlayerProfileManager.getOrCreateProfile(playerId, serverPlayer.method_5477().string)
        // badge and gymStats are null when the profile has no entry for this gym, and each section
        // that uses them has a branch for that case.
        val badge = profile.badges.getBadgeById(gymData.badgeId)
        val gymStats = profile.gymStats[gymData.gymId]
        // The session is looked up by gym, not by player, so it may belong to someone else. The
        // challenge button tells the two apart by comparing playerId.
        val session = GymManager.getActiveSessionForGym(gymData.gymId)
        val balance = EconomyBridge.getBalance(serverPlayer)
        // An equal balance counts as enough: with a fee of 500, a balance of exactly 500 passes.
        val hasEnough = balance >= gymData.entryFee
        // Uses gymNumber, not gymId. Its result selects both the badge requirement text and the
        // Badge Requis button.
        val canChallenge = PlayerProfileManager.canChallengeGym(serverPlayer.method_5667(), gymData.gymNumber)

        // Remplir le fond
        for (i in 0 until method_7629().method_5439()) {
            // The filler is written before the named slots so that the later writes replace it.
            // Each filler stack gets a name of a single space.
            method_7629().method_5447(i, class_1799(class_1802.field_8157).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            })
        }

        // === INFO === (Slot 2)
        val infoLore = listOf(
            class_2561.method_43470("Type: ${gymData.type.replaceFirstChar { it.uppercase() }}").method_27692(class_124.field_1054),
            class_2561.method_43470("Champion: ${gymData.championName}").method_27692(class_124.field_1068),
            class_2561.method_43473(),
            class_2561.method_43470("Format Gauntlet:").method_27692(class_124.field_1065),
            class_2561.method_43470("3 Dresseurs + 1 Champion").method_27692(class_124.field_1080),
            class_2561.method_43470("Pas de soin entre les dresseurs!").method_27692(class_124.field_1061),
            class_2561.method_43470("Soin complet avant le Champion").method_27692(class_124.field_1060)
        )

        // The lore lines above are fixed text apart from the champion name and the type, whose
        // first character is uppercased, so "water" becomes "Water".
        val infoItem = class_1799(class_1802.field_8529).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Informations")
                .method_27695(class_124.field_1075, class_124.field_1067))
            method_57379(class_9334.field_49632, class_9290(infoLore))
        }
        method_7629().method_5447(SLOT_INFO, infoItem)

        // === BADGE === (Slot 4)
        val badgeItem = if (badge != null && badge.obtained) {
            // This branch needs both a badge record and its obtained flag. A record with obtained
            // false falls to the else branch.
            class_1799(class_1802.field_8137).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470(gymData.badgeName)
                    .method_27695(class_124.field_1060, class_124.field_1067))

                // A new formatter is created on each call and formats in the server JVM's default
                // time zone. obtainedDate is passed to Date as epoch milliseconds, and a null date
                // shows Inconnu.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
                val dateStr = badge.obtainedDate?.let { dateFormat.format(Date(it)) } ?: "Inconnu"

                method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("OBTENU!").method_27692(class_124.field_1060),
                    class_2561.method_43473(),
                    class_2561.method_43470("Date: $dateStr").method_27692(class_124.field_1080),
                    class_2561.method_43470("Tentatives: ${badge.attempts}").method_27692(class_124.field_1080)
                )))
            }
        } else {
            class_1799(class_1802.field_8298).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470(gymData.badgeName)
                    .method_27692(class_124.field_1080))

                // Info sur les prérequis
                val requirementText = if (!canChallenge) {
                    // Maps the gym number to the badge of the gym before it. Only numbers 2 to 5
                    // have a name here, and any other number gives an empty name.
                    val previousBadge = when (gymData.gymNumber) {
                        2 -> "Badge Roche"
                        3 -> "Badge Cascade"
                        4 -> "Badge Foudre"
                        5 -> "Badge Prisme"
                        else -> ""
                    }
                    "Requis: $previousBadge"
                } else {
                    "Defiez l'arene pour l'obtenir!"
                }

                // Mutable because an attempts line is appended only when a badge record exists
                // with attempts above zero.
                val lore = mutableListOf(
                    class_2561.method_43470("Non obtenu").method_27692(class_124.field_1061),
                    class_2561.method_43473(),
                    class_2561.method_43470(requirementText).method_27692(if (!canChallenge) class_124.field_1061 else class_124.field_1054)
                )

                if (badge != null && badge.attempts > 0) {
                    lore.add(class_2561.method_43470("Tentatives: ${badge.attempts}").method_27692(class_124.field_1080))
                }

                method_57379(class_9334.field_49632, class_9290(lore))
            }
        }
        method_7629().method_5447(SLOT_BADGE, badgeItem)

        // === STATISTIQUES D'ARENE === (Slot 6)
        val statsItem = class_1799(class_1802.field_8407).apply {
            // With stats present, the lore shows attempt counts, the highest phase out of 4 and,
            // when recorded, the fastest time. With no stats, it shows a prompt to try.
            method_57379(class_9334.field_49631, class_2561.method_43470("Vos Statistiques")
                .method_27695(class_124.field_1076, class_124.field_1067))

            val lore = mutableListOf<class_2561>()
            if (gymStats != null) {
                lore.add(class_2561.method_43470("Tentatives: ${gymStats.totalAttempts}").method_27692(class_124.field_1068))
                lore.add(class_2561.method_43470("Echecs: ${gymStats.failedRuns}").method_27692(class_124.field_1061))
                lore.add(class_2561.method_43470("Victoires: ${gymStats.successfulRuns}").method_27692(class_124.field_1060))
                lore.add(class_2561.method_43473())
                lore.add(class_2561.method_43470("Phase max: ${gymStats.highestPhaseReached}/4").method_27692(class_124.field_1054))
                gymStats.fastestTime?.let { time ->
                    val minutes = time / 60000
                    // fastestTime is in milliseconds and is split into whole minutes and seconds,
                    // dropping the part below a second. For example, 125400 gives 2 and 5, shown
                    // as 2m5s. Seconds are not zero-padded.
                    val seconds = (time % 60000) / 1000
                    lore.add(class_2561.method_43470("Meilleur temps: ${minutes}m${seconds}s").method_27692(class_124.field_1075))
                }
            } else {
                lore.add(class_2561.method_43470("Aucune tentative").method_27692(class_124.field_1080))
                lore.add(class_2561.method_43473())
                lore.add(class_2561.method_43470("Relevez le defi!").method_27692(class_124.field_1054))
            }

            method_57379(class_9334.field_49632, class_9290(lore))
        }
        method_7629().method_5447(SLOT_STATS, statsItem)

        // === PRIX === (Slot 11)
        val priceItem = class_1799(class_1802.field_8695).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Prix d'entree")
                .method_27695(class_124.field_1065, class_124.field_1067))

            // Both the fee and the balance go through EconomyBridge.formatBalance, and the
            // formatting of the balance line follows hasEnough.
            method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("${EconomyBridge.formatBalance(gymData.entryFee.toLong())} Pokedollars").method_27692(class_124.field_1054),
                class_2561.method_43473(),
                class_2561.method_43470("Votre solde: ${EconomyBridge.formatBalance(balance)} Pokedollars")
                    .method_27692(if (hasEnough) class_124.field_1060 else class_124.field_1061)
            )))
        }
        method_7629().method_5447(SLOT_PRICE, priceItem)

        // === STATUT === (Slot 13)
        val statusItem = if (session != null && session.gymId == gymData.gymId) {
            // The gym shows as occupied whenever any session exists for it, whoever holds that
            // session.
            class_1799(class_1802.field_8879).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470("Statut: OCCUPEE")
                    .method_27695(class_124.field_1061, class_124.field_1067))

                // Phases 1 to 3 are the three trainers and 4 is the champion, matching the
                // Gauntlet lore. Any other value is shown raw as Phase N.
                val phaseText = when(session.currentPhase) {
                    1 -> "Dresseur 1/3"
                    2 -> "Dresseur 2/3"
                    3 -> "Dresseur 3/3"
                    4 -> "Champion"
                    else -> "Phase ${session.currentPhase}"
                }

                method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Joueur: ${session.playerName}").method_27692(class_124.field_1054),
                    class_2561.method_43470(phaseText).method_27692(class_124.field_1080)
                )))
            }
        } else {
            class_1799(class_1802.field_8581).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470("Statut: LIBRE")
                    .method_27695(class_124.field_1060, class_124.field_1067))
                method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("L'arene est disponible!").method_27692(class_124.field_1080)
                )))
            }
        }
        method_7629().method_5447(SLOT_STATUS, statusItem)

        // === BOUTON DE DEFI === (Slot 15)
        val challengeItem = when {
            // Si c'est VOUS qui occupez l'arène
            session != null && session.playerId == serverPlayer.method_5667() -> {
                // The when picks the first matching case, so the order sets priority: own session,
                // another player's session, missing previous badge, short of money, then
                // available. A player in their own session sees Abandonner even when short of
                // money, and an occupied gym skips the badge and money checks.
                class_1799(class_1802.field_8077).apply {
                    method_57379(class_9334.field_49631, class_2561.method_43470("Abandonner")
                        .method_27695(class_124.field_1061, class_124.field_1067))

                    method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Cliquez pour abandonner le defi").method_27692(class_124.field_1080)
                    )))
                }
            }
            // Si une autre personne occupe l'arène
            session != null -> {
                // Shown when the session belongs to someone else. In the click handler, clicking
                // it only runs method_7346.
                class_1799(class_1802.field_8077).apply {
                    method_57379(class_9334.field_49631, class_2561.method_43470("Arene Occupee")
                        .method_27692(class_124.field_1061))
                    method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Attendez que l'arene soit libre").method_27692(class_124.field_1080)
                    )))
                }
            }
            // Si l'arène n'est pas accessible (badge précédent manquant)
            !canChallenge -> {
                class_1799(class_1802.field_8077).apply {
                    method_57379(class_9334.field_49631, class_2561.method_43470("Badge Requis")
                        .method_27692(class_124.field_1061))
                    // Uses the same gym-number mapping as the badge lore, but falls back to a
                    // generic name for other numbers.
                    val previousBadge = when (gymData.gymNumber) {
                        2 -> "Badge Roche"
                        3 -> "Badge Cascade"
                        4 -> "Badge Foudre"
                        5 -> "Badge Prisme"
                        else -> "Badge precedent"
                    }
                    method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Obtenez d'abord le $previousBadge").method_27692(class_124.field_1080)
                    )))
                }
            }
            // Si le joueur n'a pas assez d'argent
            !hasEnough -> {
                class_1799(class_1802.field_8077).apply {
                    method_57379(class_9334.field_49631, class_2561.method_43470("Pokedollars Insuffisants")
                        .method_27692(class_124.field_1061))
                    // The difference is positive here because this branch is reached only when the
                    // balance is below the fee. A fee of 500 and a balance of 320 show 180
                    // missing.
                    method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Il vous manque ${EconomyBridge.formatBalance(gymData.entryFee - balance)} Pokedollars")
                            .method_27692(class_124.field_1080)
                    )))
                }
            }
            else -> {
                class_1799(class_1802.field_8477).apply {
                    method_57379(class_9334.field_49631, class_2561.method_43470("Defier l'Arene")
                        .method_27695(class_124.field_1060, class_124.field_1067))

                    val lore = mutableListOf<class_2561>()
                    lore.add(class_2561.method_43470("Cliquez pour commencer!").method_27692(class_124.field_1080))
                    lore.add(class_2561.method_43470("Cout: ${EconomyBridge.formatBalance(gymData.entryFee.toLong())} Pokedollars")
                        .method_27692(class_124.field_1054))

                    // A gym whose badge is already held can still be challenged, and this note
                    // only informs.
                    if (badge != null && badge.obtained) {
                        lore.add(class_2561.method_43473())
                        lore.add(class_2561.method_43470("(Badge deja obtenu)").method_27692(class_124.field_1075))
                    }

                    method_57379(class_9334.field_49632, class_9290(lore))
                }
            }
        }
        method_7629().method_5447(SLOT_CHALLENGE, challengeItem)

        // === FERMER === (Slot 22)
        val closeItem = class_1799(class_1802.field_8077).apply {
            // Handled in method_7593, which calls method_7346 on the viewer.
            method_57379(class_9334.field_49631, class_2561.method_43470("Fermer")
                .method_27692(class_124.field_1061))
        }
        method_7629().method_5447(SLOT_CLOSE, closeItem)
    }

    /**
     * Only SLOT_CHALLENGE and SLOT_CLOSE trigger an action. Clicks on other menu slots, including
     * the filler, match no branch of the when and are dropped, because the superclass handler is
     * not called for them.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        // Indices outside 0..26, such as negative ids or ids past the container, keep the
        // superclass behaviour.
        if (slotId < 0 || slotId >= 27) {
            super.method_7593(slotId, button, clickType, player)
            return
        }

        // Fetched again at click time instead of reusing the value from setupItems, so the action
        // follows the current session even if the displayed button is stale.
        val session = GymManager.getActiveSessionForGym(gymData.gymId)

        when(slotId) {
            SLOT_CHALLENGE -> {
                // Runs before any gym action on every challenge click, including when another
                // player holds the session and nothing else happens.
                serverPlayer.method_7346()

                // Si clic sur "Abandonner"
                if (session != null && session.playerId == serverPlayer.method_5667()) {
                    // Abandon path: the viewer holds this gym's session.
                    GymManager.quitSession(serverPlayer)
                }
                // Sinon, lancer le défi
                else if (session == null) {
                    // The start path runs only when no session exists, so a session held by
                    // someone else leads to neither call.
                    GymManager.startGymChallenge(serverPlayer, gymData.gymId)
                }
            }
            SLOT_CLOSE -> serverPlayer.method_7346()
        }
    }

    /**
     * The quick-move override returns class_1799.field_8037 and performs no transfer, for both
     * menu slots and player-inventory slots.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
}
