/*
 * Builds a three-row, 27-slot menu for one server player and handles clicks in it. At
 * construction, setupItems fills every slot with a blank-named filler. It then places the four
 * queue-mode buttons, the duel, stats, leaderboard and season buttons, and a queue indicator in
 * slot 4 when the player is already queued. method_7593 maps slot numbers to actions, so those
 * numbers must stay in step with the ones used in setupItems. The queue actions check
 * RankedManager.canPlayerJoinQueue again when clicked, because what the menu shows is fixed when
 * it is built.
 */
package com.evtator.pokemonleague.ranked

import net.minecraft.class_124
import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_5250
import net.minecraft.class_9290
import net.minecraft.class_9334

/**
 * Menu principal du système de Ranked
 */
class MainMenuContainer(
    containerId: Int,
    playerInventory: class_1661,
    private val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

    init {
        // setupItems runs only here, so queue sizes, wait time, phase and season time are
        // snapshots taken when the menu opens and do not refresh while it stays open.
        setupItems()
    }

    private fun setupItems() {
        val container = this.method_7629()

        // Objet de remplissage
        val filler = class_1799(class_1802.field_8871)
        filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))

        // Remplir tout le menu
        for (i in 0 until 27) {
            // Each slot gets its own method_7972 result rather than the one filler instance; later
            // calls overwrite slots 4, 10, 11, 13, 15, 16, 20, 22 and 24, and the rest stay as
            // filler.
            container.method_5447(i, filler.method_7972())
        }

        // canJoin and isInQueue are read once and shared by all four mode buttons, which are
        // enabled only when the player may join and is not queued; for example, canJoin true while
        // already queued gives four disabled buttons.
        val canJoin = RankedManager.canPlayerJoinQueue(serverPlayer)
        val playerId = serverPlayer.method_5667()
        val isInQueue = RankedQueue.isInQueue(playerId)

        // Ligne 2: Catégorie NON CLASSÉE
        container.method_5447(10,
            createModeItem(QueueMode.UNRANKED_1V1, class_1802.field_8371, canJoin && !isInQueue))

        // Slot 11 is a 2v2 button; method_7593 sends it to partner selection instead of joining
        // the queue directly.
        container.method_5447(11,
            createModeItem(QueueMode.UNRANKED_2V2, class_1802.field_8475, canJoin && !isInQueue))

        // Centre: DÉFIER
        val defyItem = class_1799(class_1802.field_8845)
        defyItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Duel").method_27695(class_124.field_1061, class_124.field_1067))
        defyItem.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Defier un joueur en duel!").method_27692(class_124.field_1080),
            class_2561.method_43473(),
            class_2561.method_43470("Sans impact sur l'ELO").method_27692(class_124.field_1054),
            class_2561.method_43470("Choix du format (BO1, BO3, BO5)").method_27692(class_124.field_1080)
        )))
        container.method_5447(13, defyItem)

        // Catégorie CLASSÉE
        container.method_5447(15,
            createModeItem(QueueMode.RANKED_1V1, class_1802.field_8802, canJoin && !isInQueue))

        container.method_5447(16,
            createModeItem(QueueMode.RANKED_2V2, class_1802.field_8556, canJoin && !isInQueue))

        // Ligne 3: Stats
        val statsItem = class_1799(class_1802.field_8529)
        statsItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Mes Stats").method_27695(class_124.field_1075, class_124.field_1067))
        statsItem.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Voir vos statistiques de combat").method_27692(class_124.field_1080)
        )))
        container.method_5447(20, statsItem)

        // Leaderboard
        val leaderboardItem = class_1799(class_1802.field_8695)
        leaderboardItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Leaderboard").method_27695(class_124.field_1054, class_124.field_1067))
        leaderboardItem.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Voir le Top 10").method_27692(class_124.field_1080)
        )))
        container.method_5447(22, leaderboardItem)

        // Saison
        val seasonItem = class_1799(class_1802.field_8557)
        seasonItem.method_57379(class_9334.field_49631,
            class_2561.method_43470("Saison").method_27695(class_124.field_1076, class_124.field_1067))
        // The remaining season time is formatted once here, so the lore keeps that value until the
        // menu is rebuilt.
        val remainingTime = RankedManager.config.seasonData.getRemainingTimeFormatted()
        seasonItem.method_57379(class_9334.field_49632, class_9290(listOf(
            class_2561.method_43470("Saison ${RankedManager.config.seasonData.currentSeason}").method_27692(class_124.field_1080),
            class_2561.method_43470("Temps restant: $remainingTime").method_27692(class_124.field_1054)
        )))
        container.method_5447(24, seasonItem)

        // Si en file, afficher un indicateur
        if (isInQueue) {
            // The lore tolerates a null entry: the wait time falls back to 0, the phase to
            // "Inconnu" and the mode to "?".
            val entry = RankedQueue.getQueueEntry(playerId)
            val indicatorItem = class_1799(class_1802.field_8449)
            indicatorItem.method_57379(class_9334.field_49631,
                class_2561.method_43470("En File d'Attente").method_27695(class_124.field_1060, class_124.field_1067))
            val waitTime = entry?.getWaitTimeSeconds() ?: 0L
            val currentPhase = entry?.getCurrentPhase(RankedManager.config)?.displayName ?: "Inconnu"
            indicatorItem.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Mode: ${entry?.mode?.displayName ?: "?"}").method_27692(class_124.field_1080),
                class_2561.method_43470("Temps: ${waitTime}s").method_27692(class_124.field_1054),
                class_2561.method_43470("Phase: $currentPhase").method_27692(class_124.field_1075),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour quitter la file").method_27692(class_124.field_1061)
            )))
            // Slot 4 holds the indicator only while the player is queued; otherwise it keeps the
            // filler, and a click there does nothing because the handler checks isInQueue again.
            container.method_5447(4, indicatorItem)
        }
    }

    /**
     * Builds one mode button. The name colour depends on mode.isRanked, and the base item is
     * replaced by a fixed substitute when the button is disabled. The lore gives the ELO impact,
     * that mode's queue size, a blank line and a join or unavailable hint. For example, a ranked
     * mode with 3 players queued and enabled false shows "En file: 3 joueur(s)" and then "Non
     * disponible".
     */
    private fun createModeItem(mode: QueueMode, baseItem: class_1792, enabled: Boolean): class_1799 {
        val color = if (mode.isRanked) class_124.field_1065 else class_124.field_1060
        val queueSize = RankedQueue.getQueueSize(mode)

        val item = class_1799(if (enabled) baseItem else class_1802.field_8077)
        item.method_57379(class_9334.field_49631,
            class_2561.method_43470(mode.displayName).method_27695(color, class_124.field_1067))

        val loreLines = mutableListOf<class_5250>()
        if (mode.isRanked) {
            loreLines.add(class_2561.method_43470("Impact sur l'ELO").method_27692(class_124.field_1054))
        } else {
            loreLines.add(class_2561.method_43470("Sans impact sur l'ELO").method_27692(class_124.field_1080))
        }
        // The queue size is read separately for each mode, so every button shows its own count.
        loreLines.add(class_2561.method_43470("En file: $queueSize joueur(s)").method_27692(class_124.field_1075))
        loreLines.add(class_2561.method_43473())

        if (enabled) {
            loreLines.add(class_2561.method_43470("Cliquez pour rejoindre!").method_27692(class_124.field_1060))
        } else {
            loreLines.add(class_2561.method_43470("Non disponible").method_27692(class_124.field_1061))
        }

        item.method_57379(class_9334.field_49632, class_9290(loreLines))
        return item
    }

    /**
     * Only click type field_7790 on slots 0 to 26 is handled; any other click type, and any slot
     * index outside that range, returns without doing anything.
     */
    override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
        if (clickType != class_1713.field_7790 || slotId !in 0 until 27) {
            return
        }

        // Filler slots match no branch and do nothing.
        when (slotId) {
            // Ligne 2: Catégorie NON CLASSÉE
            10 -> joinQueue(QueueMode.UNRANKED_1V1)
            // Both 2v2 modes go through partner selection, while both 1v1 modes call joinQueue
            // directly.
            11 -> openPartnerSelect(QueueMode.UNRANKED_2V2)

            // Centre: DÉFIER
            13 -> openDuel()

            // Ligne 2: Catégorie CLASSÉE
            15 -> joinQueue(QueueMode.RANKED_1V1)
            16 -> openPartnerSelect(QueueMode.RANKED_2V2)

            // Ligne 3: Stats
            20 -> openStats()
            22 -> openLeaderboard()
            24 -> openSeason()
            4 -> {
                // Quitter la file si on est dedans
                val playerId = serverPlayer.method_5667()
                if (RankedQueue.isInQueue(playerId)) {
                    leaveQueue()
                }
            }
        }
    }

    /**
     * Eligibility is checked again at click time, so a button that was shown as disabled still
     * reaches this point and gets the refusal message rather than joining.
     */
    private fun joinQueue(mode: QueueMode) {
        if (!RankedManager.canPlayerJoinQueue(serverPlayer)) {
            serverPlayer.method_43496(
                class_2561.method_43470("Vous ne pouvez pas rejoindre la file maintenant!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return
        }

        // When addToQueue returns false, the menu stays open and no message is sent. On success the
        // queue status menu replaces it.
        if (RankedQueue.addToQueue(serverPlayer, mode)) {
            RankedGUI.openQueueStatusMenu(serverPlayer)
            serverPlayer.method_43496(
                class_2561.method_43470("Vous avez rejoint la file ${mode.displayName}!")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
            serverPlayer.method_43496(
                class_2561.method_43470("Utilisez /combat leave pour quitter la file")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }
    }

    /**
     * Applies the same eligibility check as joinQueue, then passes the mode to the partner menu
     * without touching the queue.
     */
    private fun openPartnerSelect(mode: QueueMode) {
        if (!RankedManager.canPlayerJoinQueue(serverPlayer)) {
            serverPlayer.method_43496(
                class_2561.method_43470("Vous ne pouvez pas rejoindre la file maintenant!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return
        }

        RankedGUI.openPartnerSelectMenu(serverPlayer, mode)
    }

    private fun leaveQueue() {
        val playerId = serverPlayer.method_5667()
        // The menu is closed and the message sent only when removeFromQueue returns true; a false
        // result leaves the menu open and sends nothing.
        if (RankedQueue.removeFromQueue(playerId)) {
            serverPlayer.method_7346()
            serverPlayer.method_43496(
                class_2561.method_43470("Vous avez quitte la file d'attente.")
                    .method_27694 { it.method_36139(0xFFAA00) }
            )
        }
    }

    private fun openStats() {
        RankedGUI.openStatsMenu(serverPlayer)
    }

    private fun openLeaderboard() {
        RankedGUI.openLeaderboardMenu(serverPlayer, false)
    }

    private fun openSeason() {
        RankedGUI.openSeasonMenu(serverPlayer)
    }

    private fun openDuel() {
        // This menu is closed first, then /duel opens the duel mode menu to a player who can duel.
        serverPlayer.method_7346()
        // The command text has no leading slash and is dispatched with serverPlayer's method_5671
        // result as its source, so the duel flow runs as this player.
        serverPlayer.field_13995.method_3734().method_44252(serverPlayer.method_5671(), "duel")
    }

    /**
     * Ignores both arguments and returns class_1799.field_8037 for every slot without reading its
     * contents.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 {
        return class_1799.field_8037
    }

    /**
     * Returns true for any player, with no further condition.
     */
    override fun method_7597(player: class_1657): Boolean {
        return true
    }
}
