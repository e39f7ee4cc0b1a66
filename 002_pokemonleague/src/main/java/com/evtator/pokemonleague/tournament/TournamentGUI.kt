/*
 * Builds the chest-style menus for tournaments: a player hub, a bracket viewer, admin and
 * management screens, position, arena and reward setup, a per-place reward chest and a two-step
 * creation flow. Each menu class extends class_1707 over a class_1277 inventory, fills its slots
 * from TournamentManager state when it is constructed, and maps clicks to actions by slot index in
 * method_7593. Moving between menus closes the current one with method_7346 and calls an open
 * function, which builds a new container and so reads the current state again. Creation choices
 * live per player in creationStates, created by openCreationMenu and read by the mode and format
 * screens.
 */
package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.duel.BestOf
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_124
import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908
import net.minecraft.class_3917
import net.minecraft.class_9290
import net.minecraft.class_9334

/**
 * GUI menus for tournaments
 */
object TournamentGUI {

    /**
     * One creation draft per player UUID. openCreationMenu replaces any existing entry with a
     * fresh TournamentCreationState, ModeSelectContainer and FormatSelectContainer read and edit
     * it, and it is removed by the mode screen's Back and Close, by createTournamentFromState once
     * a mode is set, and by clearState.
     */
    private val creationStates = ConcurrentHashMap<UUID, TournamentCreationState>()
    /**
     * Keyed by player UUID like creationStates; clearState removes a player's entry from both maps
     * together.
     */
    private val pendingPositionSets = ConcurrentHashMap<UUID, PositionSetType>()

    /**
     * Draft settings for one tournament being created. mode stays null until a mode is clicked on
     * the mode screen, and createTournamentFromState does nothing while it is null.
     * maxParticipants starts at 32 and FormatSelectContainer moves it in steps of 8 within 8 to
     * 64; roundFormats is edited in place by the format screen and then passed to
     * TournamentManager.createTournament.
     */
    data class TournamentCreationState(
        var name: String = "Tournoi",
        var mode: TournamentMode? = null,
        var roundFormats: RoundFormats = RoundFormats(),
        var maxParticipants: Int = 32
    )

    /**
     * One value per position that setPositionAtPlayer can store: two spawns for each of four
     * arenas, three shared areas and three podium spots, 14 in all. setPositionAtPlayer lists
     * every value in two when blocks with no else; the second is an expression, so a new value
     * does not compile until it also has a chat label there.
     */
    enum class PositionSetType {
        ARENA_1_PLAYER1, ARENA_1_PLAYER2,
        ARENA_2_PLAYER1, ARENA_2_PLAYER2,
        ARENA_3_PLAYER1, ARENA_3_PLAYER2,
        ARENA_4_PLAYER1, ARENA_4_PLAYER2,
        WAITING_ROOM, SPECTATOR_AREA, END_ZONE,
        PODIUM_1, PODIUM_2, PODIUM_3
    }

    // ========================================================================
    // PUBLIC API
    // ========================================================================

    fun openPlayerMenu(player: class_3222) {
        // Every open function follows this shape: the anonymous class_3908 supplies the title
        // through method_5476 and builds the container in createMenu from the sync id and
        // inventory it is given. The container is tied to the captured player rather than the p
        // argument, and because each call builds a new container, its init reads tournament state
        // afresh.
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return PlayerMainContainer(syncId, playerInventory, player)
            }
        })
    }

    /**
     * Called from the player hub and the management screen; BracketViewerContainer shows a notice
     * of its own when no bracket exists, so it can be opened in any tournament state.
     */
    fun openBracketMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Bracket du Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return BracketViewerContainer(syncId, playerInventory, player)
            }
        })
    }

    /**
     * Back buttons on the position, rewards, mode-select and management screens return here.
     */
    fun openAdminMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Administration - Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return AdminMainContainer(syncId, playerInventory, player)
            }
        })
    }

    /**
     * Reached from the admin hub and from the Back button of ArenaConfigContainer; the overview it
     * opens is rebuilt with the latest saved positions.
     */
    fun openPositionConfigMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Configuration des Positions")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return PositionConfigContainer(syncId, playerInventory, player)
            }
        })
    }

    /**
     * arenaNumber is 1-based and is used both in the title and to look up the arena;
     * ArenaConfigContainer maps 1 to 4 onto the arena position values and ignores spawn clicks for
     * any other number.
     */
    fun openArenaConfigMenu(player: class_3222, arenaNumber: Int) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Configuration Arene $arenaNumber")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return ArenaConfigContainer(syncId, playerInventory, player, arenaNumber)
            }
        })
    }

    /**
     * Reached from the admin hub, the management screen and the reward chest's Back button; the
     * screen it opens shows entry counts for the active tournament's rewards.
     */
    fun openRewardsConfigMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Configuration des Recompenses")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return RewardsConfigContainer(syncId, playerInventory, player)
            }
        })
    }

    /**
     * Open a chest-like menu where admin can place reward items
     */
    fun openRewardChestMenu(player: class_3222, place: Int) {
        // Builds the ordinal used in the title: 1, 2 and 3 get their own suffixes and any other
        // number gets "eme" appended, so place 4 gives "4eme". RewardsConfigContainer passes 1, 2
        // or 3.
        val placeText = when (place) {
            1 -> "1ere"
            2 -> "2eme"
            3 -> "3eme"
            else -> "${place}eme"
        }

        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Recompenses $placeText Place")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return RewardChestContainer(syncId, playerInventory, player, place)
            }
        })
    }

    fun openCreationMenu(player: class_3222) {
        // Starting creation discards any earlier draft for this player, so reopening through
        // FormatSelectContainer's Back button resets mode, formats and size to the defaults.
        creationStates[player.method_5667()] = TournamentCreationState()
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Creer un Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return ModeSelectContainer(syncId, playerInventory, player)
            }
        })
    }

    // ========================================================================
    // PLAYER MENU - Main hub for tournament participation
    // ========================================================================

    class PlayerMainContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

        /**
         * The hub is built once when the container is made; none of its click handlers rebuild it,
         * and each action that changes registration or spectating closes the menu first, so the
         * next open shows the new state.
         */
        init {
            setupItems()
        }

        private fun setupItems() {
            val container = method_7629()
            val tournament = TournamentManager.activeTournament
            val uuid = serverPlayer.method_5667()
            // Registration and spectating are read once here for the layout; the click handler
            // checks the tournament again when a slot is clicked, since it can change while the
            // menu is open.
            val isRegistered = TournamentManager.isPlayerInTournament(uuid)

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            // All 27 slots first get a filler with a blank name, each slot its own method_7972()
            // result, and the buttons below overwrite chosen slots; a slot that gets no button
            // keeps the filler.
            for (i in 0 until 27) container.method_5447(i, filler.method_7972())

            // Tournament info
            val info = class_1799(class_1802.field_8529)
            // The info item at slot 4 shows name, mode, status and participant count, or a
            // no-tournament notice when activeTournament is null.
            if (tournament != null) {
                info.method_57379(class_9334.field_49631, class_2561.method_43470(tournament.name).method_27695(class_124.field_1065, class_124.field_1067))
                info.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Mode: ${tournament.mode.displayName}").method_27692(class_124.field_1068),
                    class_2561.method_43470("Statut: ${tournament.statusString}").method_27692(class_124.field_1080),
                    class_2561.method_43470("Participants: ${tournament.participantCount}/${tournament.maxParticipants}").method_27692(class_124.field_1075)
                )))
            } else {
                info.method_57379(class_9334.field_49631, class_2561.method_43470("Aucun tournoi").method_27692(class_124.field_1080))
                info.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Aucun tournoi en cours").method_27692(class_124.field_1063)
                )))
            }
            container.method_5447(4, info)

            // Join button (if tournament open and not registered)
            if (tournament != null && tournament.isRegistrationOpen && !isRegistered) {
                // Slot 11 has three outcomes, tested in order: join when registration is open and
                // the player is not registered, the registered status when isRegistered is true,
                // and a closed notice otherwise, which also covers having no tournament at all.
                val joinButton = class_1799(class_1802.field_8839)
                joinButton.method_57379(class_9334.field_49631, class_2561.method_43470("Rejoindre le Tournoi").method_27695(class_124.field_1060, class_124.field_1067))
                joinButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Cliquez pour vous inscrire").method_27692(class_124.field_1080),
                    class_2561.method_43473(),
                    class_2561.method_43470("${tournament.participantCount}/${tournament.maxParticipants} places").method_27692(class_124.field_1054)
                )))
                container.method_5447(11, joinButton)
            } else if (isRegistered) {
                val registeredButton = class_1799(class_1802.field_8687)
                registeredButton.method_57379(class_9334.field_49631, class_2561.method_43470("Vous etes inscrit!").method_27692(class_124.field_1060))

                // Show player's bracket position
                val participant = tournament?.findParticipant(serverPlayer.method_5667())
                // tournament is nullable here because this branch depends only on isRegistered;
                // when no participant is found the item keeps its name but gets no lore.
                if (participant != null) {
                    registeredButton.method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Bracket: ${participant.currentBracket.name}").method_27692(class_124.field_1080),
                        class_2561.method_43470("Defaites: ${participant.losses}").method_27692(class_124.field_1080)
                    )))
                }
                container.method_5447(11, registeredButton)
            } else {
                val noJoinButton = class_1799(class_1802.field_8333)
                noJoinButton.method_57379(class_9334.field_49631, class_2561.method_43470("Inscriptions fermees").method_27692(class_124.field_1080))
                container.method_5447(11, noJoinButton)
            }

            // Leave button (if registered)
            if (isRegistered) {
                // The leave button at slot 13 exists only for registered players; when the
                // tournament is IN_PROGRESS its lore starts with a disqualification warning,
                // otherwise it only prompts to click.
                val leaveButton = class_1799(class_1802.field_8197)
                leaveButton.method_57379(class_9334.field_49631, class_2561.method_43470("Quitter le Tournoi").method_27695(class_124.field_1061, class_124.field_1067))

                val warningLore = if (tournament?.state == TournamentState.IN_PROGRESS) {
                    listOf(
                        class_2561.method_43470("ATTENTION: Disqualification!").method_27692(class_124.field_1061),
                        class_2561.method_43473(),
                        class_2561.method_43470("Cliquez pour quitter").method_27692(class_124.field_1080)
                    )
                } else {
                    listOf(class_2561.method_43470("Cliquez pour quitter").method_27692(class_124.field_1080))
                }
                leaveButton.method_57379(class_9334.field_49632, class_9290(warningLore))
                container.method_5447(13, leaveButton)
            }

            // Bracket viewer button
            if (tournament?.bracket != null) {
                // The bracket button is placed only once a bracket exists; before that slot 15
                // keeps the filler, and the click handler makes the same check.
                val bracketButton = class_1799(class_1802.field_8204)
                bracketButton.method_57379(class_9334.field_49631, class_2561.method_43470("Voir le Bracket").method_27695(class_124.field_1075, class_124.field_1067))
                bracketButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Voir l'arbre du tournoi").method_27692(class_124.field_1080)
                )))
                container.method_5447(15, bracketButton)
            }

            // Spectate/Stop Spectating button
            val isSpectating = TournamentManager.isTournamentSpectator(uuid)
            // Slot 20 is used only while the tournament is IN_PROGRESS. A current spectator sees
            // the stop button; otherwise the spectate button appears for players who are not
            // registered or are eliminated, so a registered player still in play gets no button
            // here.
            if (tournament != null && tournament.state == TournamentState.IN_PROGRESS) {
                if (isSpectating) {
                    val stopSpectateButton = class_1799(class_1802.field_8449)
                    stopSpectateButton.method_57379(class_9334.field_49631, class_2561.method_43470("Arreter de Spectater").method_27695(class_124.field_1054, class_124.field_1067))
                    stopSpectateButton.method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Vous etes en mode spectateur").method_27692(class_124.field_1060),
                        class_2561.method_43473(),
                        class_2561.method_43470("Cliquez pour quitter le mode spectateur").method_27692(class_124.field_1080)
                    )))
                    container.method_5447(20, stopSpectateButton)
                } else if (!isRegistered || TournamentManager.isPlayerEliminated(uuid)) {
                    val spectateButton = class_1799(class_1802.field_8449)
                    spectateButton.method_57379(class_9334.field_49631, class_2561.method_43470("Spectater le Tournoi").method_27695(class_124.field_1076, class_124.field_1067))
                    spectateButton.method_57379(class_9334.field_49632, class_9290(listOf(
                        class_2561.method_43470("Observer les combats en direct").method_27692(class_124.field_1080),
                        class_2561.method_43470("avec les barres de PV!").method_27692(class_124.field_1080),
                        class_2561.method_43473(),
                        class_2561.method_43470("Cliquez pour spectater").method_27692(class_124.field_1054)
                    )))
                    container.method_5447(20, spectateButton)
                }
            }

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(22, closeButton)
        }

        /**
         * Clicks on the 27 menu slots are handled below and are not passed to super, which keeps
         * the default slot handling away from the buttons and filler; ids outside 0 to 26, such as
         * the player's own inventory, get the default handling.
         */
        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 27) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                11 -> { // Join tournament
                    val tournament = TournamentManager.activeTournament
                    // The conditions used when the menu was built are checked again here, since
                    // the tournament may have changed; a click on slot 11 while it shows the
                    // registered or closed item therefore does nothing.
                    if (tournament != null && tournament.isRegistrationOpen) {
                        val uuid = serverPlayer.method_5667()
                        if (!TournamentManager.isPlayerInTournament(uuid)) {
                            serverPlayer.method_7346()
                            TournamentManager.registerPlayer(serverPlayer)
                        }
                    }
                }
                // Leaving needs only registration, whatever the tournament state; the
                // disqualification warning is item text only, and unregisterPlayer is called the
                // same way in both cases.
                13 -> { // Leave tournament
                    val uuid = serverPlayer.method_5667()
                    if (TournamentManager.isPlayerInTournament(uuid)) {
                        serverPlayer.method_7346()
                        TournamentManager.unregisterPlayer(serverPlayer)
                    }
                }
                // Same bracket check as when the button was placed, so clicking the filler at 15
                // before a bracket exists does nothing.
                15 -> { // View bracket
                    val tournament = TournamentManager.activeTournament
                    if (tournament?.bracket != null) {
                        serverPlayer.method_7346()
                        openBracketMenu(serverPlayer)
                    }
                }
                // Only the IN_PROGRESS state is checked at click time; the spectator flag read now
                // picks between removing and adding the player.
                20 -> { // Spectate / Stop spectating
                    val tournament = TournamentManager.activeTournament
                    if (tournament != null && tournament.state == TournamentState.IN_PROGRESS) {
                        serverPlayer.method_7346()
                        val uuid = serverPlayer.method_5667()
                        if (TournamentManager.isTournamentSpectator(uuid)) {
                            TournamentManager.removeTournamentSpectator(serverPlayer)
                        } else {
                            TournamentManager.addTournamentSpectator(serverPlayer)
                        }
                    }
                }
                22 -> { // Close
                    serverPlayer.method_7346()
                }
            }
        }

        /**
         * The same method RewardChestContainer overrides for shift-click transfer; here it returns
         * class_1799.field_8037 and moves nothing.
         */
        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // BRACKET VIEWER
    // ========================================================================

    class BracketViewerContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_17327, containerId, playerInventory, class_1277(54), 6) {

        /**
         * This six-row view passes no click to super: method_7593 reacts only to slot 49, so every
         * other click, in the menu or in the player's inventory, is ignored.
         */
        init {
            setupItems()
        }

        private fun setupItems() {
            val container = method_7629()
            val tournament = TournamentManager.activeTournament
            val bracket = tournament?.bracket

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 54) container.method_5447(i, filler.method_7972())

            // Without a bracket only the notice at 22 and the Back button at 49 are placed, and
            // the rest of the layout is skipped.
            if (bracket == null) {
                val noBracket = class_1799(class_1802.field_8077)
                noBracket.method_57379(class_9334.field_49631, class_2561.method_43470("Bracket non genere").method_27692(class_124.field_1061))
                container.method_5447(22, noBracket)

                val backButton = class_1799(class_1802.field_8107)
                backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
                container.method_5447(49, backButton)
                return
            }

            // Winner bracket header
            val winnerHeader = class_1799(class_1802.field_8733)
            winnerHeader.method_57379(class_9334.field_49631, class_2561.method_43470("Winner Bracket").method_27695(class_124.field_1060, class_124.field_1067))
            container.method_5447(2, winnerHeader)

            // Winner bracket matches, two rounds per row (slots 9-12 and 14-17, then 18-21 and
            // 23-26), above the loser area, which starts at 31.
            // At most 4 rounds and at most 4 matches per round are read. The labels use 1-based
            // indexes, so the first match of the first round is "W1-M1".
            bracket.winnerBracket.take(4).forEachIndexed { roundIndex, round ->
                round.matches.take(4).forEachIndexed { matchIndex, match ->
                    val matchItem = createMatchItem(match, "W${roundIndex + 1}-M${matchIndex + 1}")
                    // Worked examples: round index 1, match index 3 gives 9 + 0 + 5 + 3 = 17;
                    // round index 2, match index 1 gives 9 + 9 + 0 + 1 = 19. Slots 13 and 22 sit
                    // between the two halves of each row and keep the filler.
                    container.method_5447(9 + (roundIndex / 2) * 9 + (roundIndex % 2) * 5 + matchIndex, matchItem)
                }
            }

            // Loser bracket header
            val loserHeader = class_1799(class_1802.field_8793)
            loserHeader.method_57379(class_9334.field_49631, class_2561.method_43470("Loser Bracket").method_27695(class_124.field_1061, class_124.field_1067))
            container.method_5447(6, loserHeader)

            // Loser bracket matches, slots 31-39, beside the grand final at 40
            var slot = 31
            // slot advances once per placed match, so rounds are packed with no gaps: loser rounds
            // of 2, 1 and 1 matches fill slots 31 and 32, then 33, then 34, while three rounds of
            // three fill 31 to 39 in order.
            bracket.loserBracket.take(3).forEachIndexed { roundIndex, round ->
                round.matches.take(3).forEachIndexed { matchIndex, match ->
                    val matchItem = createMatchItem(match, "L${roundIndex + 1}-M${matchIndex + 1}")
                    if (slot < 45) {
                        container.method_5447(slot, matchItem)
                        slot++
                    }
                }
            }

            // Grand final
            val grandFinal = bracket.grandFinal
            // The grand final goes to slot 40 only when bracket.grandFinal is non-null; otherwise
            // slot 40 keeps the filler.
            if (grandFinal != null) {
                val gfItem = createMatchItem(grandFinal, "Grand Final")
                // Replaces the name set by createMatchItem with a styled title; the lore built
                // there, with players, score and status, is kept.
                gfItem.method_57379(class_9334.field_49631, class_2561.method_43470("GRAND FINAL").method_27695(class_124.field_1065, class_124.field_1067))
                container.method_5447(40, gfItem)
            }

            // Back button
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(49, backButton)
        }

        /**
         * Builds one display item per match: the item type follows the match state, the name is
         * the label, and the lore holds the players, the score, the status and, when set, the
         * winner. For participants A and B, win counts 2 and 1 and state IN_BATTLE, the lore reads
         * "A vs B", "Score: 2 - 1", "Statut: En cours!", with no winner line while winner is null;
         * a null participant shows as TBD.
         */
        private fun createMatchItem(match: TournamentMatch, label: String): class_1799 {
            // IN_BATTLE, COUNTDOWN and WAITING_PLAYERS share one item type, and any state not
            // named falls to the else item; the status text below splits the same states into
            // separate words.
            val item = when (match.state) {
                MatchState.COMPLETED -> class_1799(class_1802.field_8581)
                MatchState.IN_BATTLE, MatchState.COUNTDOWN, MatchState.WAITING_PLAYERS -> class_1799(class_1802.field_8703)
                else -> class_1799(class_1802.field_8736)
            }

            val p1 = match.participant1?.displayName ?: "TBD"
            val p2 = match.participant2?.displayName ?: "TBD"
            val status = when (match.state) {
                MatchState.COMPLETED -> "Termine"
                MatchState.IN_BATTLE -> "En cours!"
                MatchState.COUNTDOWN -> "Compte a rebours"
                MatchState.WAITING_PLAYERS -> "En attente"
                else -> "A venir"
            }

            item.method_57379(class_9334.field_49631, class_2561.method_43470(label).method_27692(class_124.field_1068))

            val lore = mutableListOf<class_2561>(
                class_2561.method_43470("$p1 vs $p2").method_27692(class_124.field_1080),
                class_2561.method_43470("Score: ${match.participant1Wins} - ${match.participant2Wins}").method_27692(class_124.field_1075),
                class_2561.method_43470("Statut: $status").method_27692(class_124.field_1054)
            )
            match.winner?.let {
                lore.add(class_2561.method_43470("Gagnant: ${it.displayName}").method_27692(class_124.field_1060))
            }
            item.method_57379(class_9334.field_49632, class_9290(lore))

            return item
        }

        /**
         * Slot 49 returns to the player hub, also when this view was opened from the management
         * screen.
         */
        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId == 49) {
                serverPlayer.method_7346()
                openPlayerMenu(serverPlayer)
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // ADMIN MAIN MENU
    // ========================================================================

    class AdminMainContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

        /**
         * The admin hub is built at construction and rebuilt in place only by the Reload click;
         * the other buttons close it and open another menu.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()
            val tournament = TournamentManager.activeTournament
            // config is read from TournamentManager.config each time setupItems runs, so a rebuild
            // after reloadConfig reads the reloaded values.
            val config = TournamentManager.config

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 36) container.method_5447(i, filler.method_7972())

            // Create tournament
            val createButton = class_1799(class_1802.field_8477)
            createButton.method_57379(class_9334.field_49631, class_2561.method_43470("Creer un Tournoi").method_27695(class_124.field_1075, class_124.field_1067))
            // The last lore line warns when a tournament already exists; the click handler makes
            // the same check and sends a chat message instead of opening the creation flow.
            createButton.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Ouvre le menu de creation").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                if (tournament != null) class_2561.method_43470("Un tournoi est deja en cours!").method_27692(class_124.field_1061)
                else class_2561.method_43470("Cliquez pour creer").method_27692(class_124.field_1054)
            )))
            container.method_5447(10, createButton)

            // Manage tournament
            val manageButton = class_1799(class_1802.field_8251)
            manageButton.method_57379(class_9334.field_49631, class_2561.method_43470("Gerer le Tournoi").method_27695(class_124.field_1054, class_124.field_1067))
            if (tournament != null) {
                manageButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Tournoi: ${tournament.name}").method_27692(class_124.field_1068),
                    class_2561.method_43470("Statut: ${tournament.statusString}").method_27692(class_124.field_1080),
                    class_2561.method_43473(),
                    class_2561.method_43470("Cliquez pour gerer").method_27692(class_124.field_1054)
                )))
            } else {
                manageButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Aucun tournoi en cours").method_27692(class_124.field_1080)
                )))
            }
            container.method_5447(12, manageButton)

            // Position config
            val configButton = class_1799(class_1802.field_8238)
            configButton.method_57379(class_9334.field_49631, class_2561.method_43470("Configurer les Positions").method_27695(class_124.field_1060, class_124.field_1067))

            // The count is taken over config.arenas and compared with a fixed 4: with three arenas
            // configured the line reads "3/4" and is not given the complete color. The status line
            // uses isFullyConfigured instead of this count.
            val configuredCount = config.arenas.count { it.isConfigured }
            val allConfigured = config.isFullyConfigured()

            configButton.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Arenes: $configuredCount/4 configurees").method_27692(if (configuredCount == 4) class_124.field_1060 else class_124.field_1054),
                class_2561.method_43470("Statut: ${if (allConfigured) "COMPLET" else "INCOMPLET"}").method_27692(if (allConfigured) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
            )))
            container.method_5447(14, configButton)

            // Rewards config
            val rewardsButton = class_1799(class_1802.field_8106)
            rewardsButton.method_57379(class_9334.field_49631, class_2561.method_43470("Configurer les Recompenses").method_27695(class_124.field_1065, class_124.field_1067))
            rewardsButton.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Definir les recompenses").method_27692(class_124.field_1080),
                class_2561.method_43470("pour les 3 premiers").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
            )))
            container.method_5447(16, rewardsButton)

            // Reload config
            val reloadButton = class_1799(class_1802.field_8619)
            reloadButton.method_57379(class_9334.field_49631, class_2561.method_43470("Recharger la Config").method_27692(class_124.field_1080))
            container.method_5447(31, reloadButton)

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(35, closeButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 36) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                10 -> { // Create
                    // Only one tournament can be created from here at a time: with
                    // activeTournament set the menu stays open and the player gets a chat message.
                    if (TournamentManager.activeTournament == null) {
                        serverPlayer.method_7346()
                        openCreationMenu(serverPlayer)
                    } else {
                        serverPlayer.method_43496(class_2561.method_43470("Un tournoi est deja en cours!").method_27694 { s -> s.method_36139(0xFF5555) })
                    }
                }
                12 -> { // Manage
                    // With no active tournament the click does nothing and the menu stays open.
                    if (TournamentManager.activeTournament != null) {
                        serverPlayer.method_7346()
                        openManagementMenu(serverPlayer)
                    }
                }
                14 -> { // Positions
                    serverPlayer.method_7346()
                    openPositionConfigMenu(serverPlayer)
                }
                16 -> { // Rewards
                    serverPlayer.method_7346()
                    openRewardsConfigMenu(serverPlayer)
                }
                31 -> { // Reload
                    // Reload keeps the menu open: after reloadConfig the confirmation is sent and
                    // setupItems rewrites all 36 slots, filler first, so the arena count and
                    // status are drawn from the new config.
                    TournamentManager.reloadConfig()
                    serverPlayer.method_43496(class_2561.method_43470("Configuration rechargee!").method_27694 { s -> s.method_36139(0x55FF55) })
                    setupItems()
                }
                35 -> { // Close
                    serverPlayer.method_7346()
                }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // POSITION CONFIG - Set positions by walking to them
    // ========================================================================

    class PositionConfigContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_18667, containerId, playerInventory, class_1277(45), 5) {

        /**
         * The overview is built once; clicks on the special positions save at once but do not call
         * setupItems, so the status text they show is read only when this menu is opened again,
         * while arena clicks open ArenaConfigContainer.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()
            val config = TournamentManager.config

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 45) container.method_5447(i, filler.method_7972())

            // Header
            val header = class_1799(class_1802.field_22022)
            header.method_57379(class_9334.field_49631, class_2561.method_43470("Arenes de Combat").method_27695(class_124.field_1061, class_124.field_1067))
            container.method_5447(4, header)

            // Arenas (positions 10, 12, 14, 16)
            config.arenas.forEachIndexed { index, arena ->
                val slot = 10 + (index * 2)
                // A position counts as set when its x is not 0.0, the same test used for every
                // position in this file. Arena index 0 to 3 lands on slots 10, 12, 14 and 16,
                // since index 2 gives 10 + 4 = 14, and the click handler maps only these four
                // slots to arenas 1 to 4.
                val p1Ok = arena.player1Spawn.x != 0.0
                val p2Ok = arena.player2Spawn.x != 0.0
                // The arena's name color and icon follow arena.isConfigured, while the two lore
                // lines use the x tests above, so the two are computed separately.
                val status = if (arena.isConfigured) class_124.field_1060 else class_124.field_1061
                val icon = if (arena.isConfigured) class_1802.field_8839 else class_1802.field_8197

                val arenaItem = class_1799(icon)
                arenaItem.method_57379(class_9334.field_49631, class_2561.method_43470("Arene ${index + 1}").method_27695(status, class_124.field_1067))
                arenaItem.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("P1: ${if (p1Ok) "OK" else "Non defini"}").method_27692(if (p1Ok) class_124.field_1060 else class_124.field_1061),
                    class_2561.method_43470("P2: ${if (p2Ok) "OK" else "Non defini"}").method_27692(if (p2Ok) class_124.field_1060 else class_124.field_1061),
                    class_2561.method_43473(),
                    class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
                )))
                container.method_5447(slot, arenaItem)
            }

            // Special positions header
            val specialHeader = class_1799(class_1802.field_8634)
            specialHeader.method_57379(class_9334.field_49631, class_2561.method_43470("Positions Speciales").method_27695(class_124.field_1076, class_124.field_1067))
            container.method_5447(22, specialHeader)

            // Waiting room (28)
            val waitingOk = config.waitingRoomPosition.x != 0.0
            // Each special position picks its icon, name color and first lore line from the same x
            // test.
            val waitingItem = class_1799(if (waitingOk) class_1802.field_8839 else class_1802.field_8197)
            waitingItem.method_57379(class_9334.field_49631, class_2561.method_43470("Salle d'Attente").method_27692(if (waitingOk) class_124.field_1060 else class_124.field_1061))
            waitingItem.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (waitingOk) "Position definie" else "Non definie").method_27692(if (waitingOk) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(28, waitingItem)

            // Spectator area (30)
            val spectatorOk = config.spectatorAreaPosition.x != 0.0
            val spectatorItem = class_1799(if (spectatorOk) class_1802.field_8839 else class_1802.field_8197)
            spectatorItem.method_57379(class_9334.field_49631, class_2561.method_43470("Zone Spectateur").method_27692(if (spectatorOk) class_124.field_1060 else class_124.field_1061))
            spectatorItem.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (spectatorOk) "Position definie" else "Non definie").method_27692(if (spectatorOk) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(30, spectatorItem)

            // End zone (32)
            val endZoneOk = config.endZonePosition.x != 0.0
            val endZoneItem = class_1799(if (endZoneOk) class_1802.field_8839 else class_1802.field_8197)
            endZoneItem.method_57379(class_9334.field_49631, class_2561.method_43470("Zone de Fin").method_27692(if (endZoneOk) class_124.field_1060 else class_124.field_1061))
            endZoneItem.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (endZoneOk) "Position definie" else "Non definie").method_27692(if (endZoneOk) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(32, endZoneItem)

            // Podium positions
            val podium1Ok = config.podiumFirst.x != 0.0
            // Podium titles keep a fixed color in either state; only the icon and the first lore
            // line change with the x test.
            val podium1Item = class_1799(if (podium1Ok) class_1802.field_8494 else class_1802.field_8197)
            podium1Item.method_57379(class_9334.field_49631, class_2561.method_43470("Podium 1ere Place").method_27695(class_124.field_1065, class_124.field_1067))
            podium1Item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (podium1Ok) "Position definie" else "Non definie").method_27692(if (podium1Ok) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(37, podium1Item)

            val podium2Ok = config.podiumSecond.x != 0.0
            val podium2Item = class_1799(if (podium2Ok) class_1802.field_8773 else class_1802.field_8197)
            podium2Item.method_57379(class_9334.field_49631, class_2561.method_43470("Podium 2eme Place").method_27695(class_124.field_1068, class_124.field_1067))
            podium2Item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (podium2Ok) "Position definie" else "Non definie").method_27692(if (podium2Ok) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(38, podium2Item)

            val podium3Ok = config.podiumThird.x != 0.0
            val podium3Item = class_1799(if (podium3Ok) class_1802.field_27071 else class_1802.field_8197)
            podium3Item.method_57379(class_9334.field_49631, class_2561.method_43470("Podium 3eme Place").method_27692(class_124.field_1065))
            podium3Item.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470(if (podium3Ok) "Position definie" else "Non definie").method_27692(if (podium3Ok) class_124.field_1060 else class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir").method_27692(class_124.field_1054)
            )))
            container.method_5447(39, podium3Item)

            // Back button
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(36, backButton)

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(44, closeButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            // Ids outside 0 to 44 go to super; every menu slot is handled here, and filler slots
            // do nothing.
            if (slotId < 0 || slotId >= 45) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                // Arenas
                10 -> { serverPlayer.method_7346(); openArenaConfigMenu(serverPlayer, 1) }
                // Each arena slot closes this menu and opens the arena screen with number (slot -
                // 10) / 2 + 1, so slot 14 opens arena 3.
                12 -> { serverPlayer.method_7346(); openArenaConfigMenu(serverPlayer, 2) }
                14 -> { serverPlayer.method_7346(); openArenaConfigMenu(serverPlayer, 3) }
                16 -> { serverPlayer.method_7346(); openArenaConfigMenu(serverPlayer, 4) }

                // Special positions - set at player's current location
                28 -> setPositionAtPlayer(serverPlayer, PositionSetType.WAITING_ROOM)
                // Special positions are stored at the clicker's current location and saved
                // immediately; the menu stays open.
                30 -> setPositionAtPlayer(serverPlayer, PositionSetType.SPECTATOR_AREA)
                32 -> setPositionAtPlayer(serverPlayer, PositionSetType.END_ZONE)
                37 -> setPositionAtPlayer(serverPlayer, PositionSetType.PODIUM_1)
                38 -> setPositionAtPlayer(serverPlayer, PositionSetType.PODIUM_2)
                39 -> setPositionAtPlayer(serverPlayer, PositionSetType.PODIUM_3)

                // Navigation
                36 -> { serverPlayer.method_7346(); openAdminMenu(serverPlayer) }
                // Back returns to the admin hub; Close only closes.
                44 -> { serverPlayer.method_7346() }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // SET POSITION AT PLAYER'S CURRENT LOCATION
    // ========================================================================

    private fun setPositionAtPlayer(player: class_3222, posType: PositionSetType) {
        // Captures the clicking player's world id, coordinates and facing into a Position, so the
        // player sets a spot by standing on it when clicking.
        val worldId = player.method_37908().method_27983().method_29177().toString()
        val position = Position(
            world = worldId,
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        val config = TournamentManager.config

        // Arena values index config.arenas 0 to 3, so this expects at least four arenas in the
        // list; arena N player 1 goes to setPlayer1Position on arenas[N - 1].
        when (posType) {
            PositionSetType.ARENA_1_PLAYER1 -> config.arenas[0].setPlayer1Position(position)
            PositionSetType.ARENA_1_PLAYER2 -> config.arenas[0].setPlayer2Position(position)
            PositionSetType.ARENA_2_PLAYER1 -> config.arenas[1].setPlayer1Position(position)
            PositionSetType.ARENA_2_PLAYER2 -> config.arenas[1].setPlayer2Position(position)
            PositionSetType.ARENA_3_PLAYER1 -> config.arenas[2].setPlayer1Position(position)
            PositionSetType.ARENA_3_PLAYER2 -> config.arenas[2].setPlayer2Position(position)
            PositionSetType.ARENA_4_PLAYER1 -> config.arenas[3].setPlayer1Position(position)
            PositionSetType.ARENA_4_PLAYER2 -> config.arenas[3].setPlayer2Position(position)
            PositionSetType.WAITING_ROOM -> config.waitingRoomPosition = position
            PositionSetType.SPECTATOR_AREA -> config.spectatorAreaPosition = position
            PositionSetType.END_ZONE -> config.endZonePosition = position
            PositionSetType.PODIUM_1 -> config.podiumFirst = position
            PositionSetType.PODIUM_2 -> config.podiumSecond = position
            PositionSetType.PODIUM_3 -> config.podiumThird = position
        }

        // Every set is written out through TournamentConfig.save straight away, before the chat
        // confirmation is sent.
        TournamentConfig.save(config)

        val posName = when (posType) {
            PositionSetType.ARENA_1_PLAYER1 -> "Arene 1 - Joueur 1"
            PositionSetType.ARENA_1_PLAYER2 -> "Arene 1 - Joueur 2"
            PositionSetType.ARENA_2_PLAYER1 -> "Arene 2 - Joueur 1"
            PositionSetType.ARENA_2_PLAYER2 -> "Arene 2 - Joueur 2"
            PositionSetType.ARENA_3_PLAYER1 -> "Arene 3 - Joueur 1"
            PositionSetType.ARENA_3_PLAYER2 -> "Arene 3 - Joueur 2"
            PositionSetType.ARENA_4_PLAYER1 -> "Arene 4 - Joueur 1"
            PositionSetType.ARENA_4_PLAYER2 -> "Arene 4 - Joueur 2"
            PositionSetType.WAITING_ROOM -> "Salle d'attente"
            PositionSetType.SPECTATOR_AREA -> "Zone spectateur"
            PositionSetType.END_ZONE -> "Zone de fin"
            PositionSetType.PODIUM_1 -> "Podium 1ere place"
            PositionSetType.PODIUM_2 -> "Podium 2eme place"
            PositionSetType.PODIUM_3 -> "Podium 3eme place"
        }

        player.method_43496(class_2561.method_43470("Position '$posName' definie!").method_27694 { s -> s.method_36139(0x55FF55) })
    }

    // ========================================================================
    // ARENA CONFIG
    // ========================================================================

    class ArenaConfigContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222,
        private val arenaNumber: Int
    ) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

        /**
         * The arena screen rebuilds itself after each spawn click, so the coordinates and status
         * change while it stays open.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()
            // An unknown arena number returns before any slot is filled, leaving the menu empty;
            // clicks still reach method_7593, where Back and Close work and the spawn slots return
            // early.
            val arena = TournamentManager.config.getArenaByNumber(arenaNumber) ?: return

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 27) container.method_5447(i, filler.method_7972())

            // Info
            val infoItem = class_1799(class_1802.field_22022)
            infoItem.method_57379(class_9334.field_49631, class_2561.method_43470("Arene $arenaNumber").method_27695(class_124.field_1061, class_124.field_1067))
            infoItem.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Statut: ${if (arena.isConfigured) "PRET" else "INCOMPLET"}").method_27692(if (arena.isConfigured) class_124.field_1060 else class_124.field_1061)
            )))
            container.method_5447(4, infoItem)

            // Player 1 at slot 11
            val p1Ok = arena.player1Spawn.x != 0.0
            val p1Item = class_1799(if (p1Ok) class_1802.field_8839 else class_1802.field_8197)
            p1Item.method_57379(class_9334.field_49631, class_2561.method_43470("Position Joueur 1").method_27695(class_124.field_1078, class_124.field_1067))
            // Coordinates are shown as whole numbers through toInt(), which truncates toward zero:
            // x = -12.7 shows as -12 and 64.9 as 64.
            p1Item.method_57379(class_9334.field_49632, class_9290(listOf(
                if (p1Ok) class_2561.method_43470("X: ${arena.player1Spawn.x.toInt()}, Y: ${arena.player1Spawn.y.toInt()}, Z: ${arena.player1Spawn.z.toInt()}").method_27692(class_124.field_1080)
                else class_2561.method_43470("Non definie").method_27692(class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir a votre position").method_27692(class_124.field_1054)
            )))
            container.method_5447(11, p1Item)

            // Player 2 at slot 15
            val p2Ok = arena.player2Spawn.x != 0.0
            val p2Item = class_1799(if (p2Ok) class_1802.field_8839 else class_1802.field_8197)
            p2Item.method_57379(class_9334.field_49631, class_2561.method_43470("Position Joueur 2").method_27695(class_124.field_1061, class_124.field_1067))
            p2Item.method_57379(class_9334.field_49632, class_9290(listOf(
                if (p2Ok) class_2561.method_43470("X: ${arena.player2Spawn.x.toInt()}, Y: ${arena.player2Spawn.y.toInt()}, Z: ${arena.player2Spawn.z.toInt()}").method_27692(class_124.field_1080)
                else class_2561.method_43470("Non definie").method_27692(class_124.field_1061),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour definir a votre position").method_27692(class_124.field_1054)
            )))
            container.method_5447(15, p2Item)

            // Back
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(18, backButton)

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(26, closeButton)
        }

        /**
         * Ids outside 0 to 26 go to super; slot 11 sets player 1, slot 15 player 2, 18 goes back
         * and 26 closes.
         */
        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 27) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                11 -> {
                    // The arena number picks the position value; for a number outside 1 to 4 the
                    // else branch returns from method_7593 without saving or refreshing.
                    val posType = when (arenaNumber) {
                        1 -> PositionSetType.ARENA_1_PLAYER1
                        2 -> PositionSetType.ARENA_2_PLAYER1
                        3 -> PositionSetType.ARENA_3_PLAYER1
                        4 -> PositionSetType.ARENA_4_PLAYER1
                        else -> return
                    }
                    setPositionAtPlayer(serverPlayer, posType)
                    // Rebuilding after the save rewrites all 27 slots, so the spawn just set shows
                    // its coordinates and the status line can switch to ready.
                    setupItems() // Refresh
                }
                15 -> {
                    val posType = when (arenaNumber) {
                        1 -> PositionSetType.ARENA_1_PLAYER2
                        2 -> PositionSetType.ARENA_2_PLAYER2
                        3 -> PositionSetType.ARENA_3_PLAYER2
                        4 -> PositionSetType.ARENA_4_PLAYER2
                        else -> return
                    }
                    setPositionAtPlayer(serverPlayer, posType)
                    setupItems() // Refresh
                }
                // Back goes to the position overview, which is rebuilt from the saved values when
                // it opens.
                18 -> { serverPlayer.method_7346(); openPositionConfigMenu(serverPlayer) }
                26 -> { serverPlayer.method_7346() }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // REWARDS CONFIG
    // ========================================================================

    class RewardsConfigContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

        /**
         * Shows how many reward entries each of the three places has on the active tournament; it
         * changes nothing itself and hands each place to RewardChestContainer.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()
            val tournament = TournamentManager.activeTournament
            // Each count falls back to 0 when there is no tournament or runtimeRewards is null.
            val rewards = tournament?.runtimeRewards

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 27) container.method_5447(i, filler.method_7972())

            // First place at slot 11
            val first = class_1799(class_1802.field_8494)
            first.method_57379(class_9334.field_49631, class_2561.method_43470("1ere Place").method_27695(class_124.field_1065, class_124.field_1067))
            // size counts list entries, so a place holding 3 stacks reads "3 items configures"
            // whatever the stack sizes are.
            val firstCount = rewards?.firstPlace?.size ?: 0
            first.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("$firstCount items configures").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
            )))
            container.method_5447(11, first)

            // Second place at slot 13
            val second = class_1799(class_1802.field_8773)
            second.method_57379(class_9334.field_49631, class_2561.method_43470("2eme Place").method_27695(class_124.field_1068, class_124.field_1067))
            val secondCount = rewards?.secondPlace?.size ?: 0
            second.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("$secondCount items configures").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
            )))
            container.method_5447(13, second)

            // Third place at slot 15
            val third = class_1799(class_1802.field_27071)
            third.method_57379(class_9334.field_49631, class_2561.method_43470("3eme Place").method_27692(class_124.field_1065))
            val thirdCount = rewards?.thirdPlace?.size ?: 0
            third.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("$thirdCount items configures").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour configurer").method_27692(class_124.field_1054)
            )))
            container.method_5447(15, third)

            // Info
            val info = class_1799(class_1802.field_8529)
            info.method_57379(class_9334.field_49631, class_2561.method_43470("Information").method_27692(class_124.field_1075))
            // The info lore switches between instructions and a warning that a tournament must be
            // created first.
            if (tournament != null) {
                info.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Tournoi: ${tournament.name}").method_27692(class_124.field_1068),
                    class_2561.method_43473(),
                    class_2561.method_43470("Placez les items dans le chest").method_27692(class_124.field_1080),
                    class_2561.method_43470("pour definir les recompenses").method_27692(class_124.field_1080)
                )))
            } else {
                info.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Aucun tournoi actif!").method_27692(class_124.field_1061),
                    class_2561.method_43470("Creez d'abord un tournoi").method_27692(class_124.field_1080)
                )))
            }
            container.method_5447(4, info)

            // Back
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(18, backButton)

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(26, closeButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 27) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            val tournament = TournamentManager.activeTournament
            // The three place buttons need an active tournament, because rewards are stored on it;
            // without one the player gets a chat message and the menu stays open, while Back and
            // Close work either way.
            if (tournament == null && slotId in listOf(11, 13, 15)) {
                serverPlayer.method_43496(class_2561.method_43470("Creez d'abord un tournoi!").method_27694 { s -> s.method_36139(0xFF5555) })
                return
            }

            when (slotId) {
                11 -> { serverPlayer.method_7346(); openRewardChestMenu(serverPlayer, 1) }
                13 -> { serverPlayer.method_7346(); openRewardChestMenu(serverPlayer, 2) }
                15 -> { serverPlayer.method_7346(); openRewardChestMenu(serverPlayer, 3) }
                18 -> { serverPlayer.method_7346(); openAdminMenu(serverPlayer) }
                26 -> { serverPlayer.method_7346() }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    // ========================================================================
    // REWARD CHEST - A chest where reward items are placed directly
    // ========================================================================

    class RewardChestContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222,
        private val place: Int
    ) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

        /**
         * Unlike the other menus, slots 0 to 26 here hold real items that the admin places; only
         * the bottom row 27 to 35 holds buttons.
         */
        init {
            // Load existing rewards into the chest
            loadCurrentRewards()
        }

        private fun loadCurrentRewards() {
            // With no active tournament this returns before anything is placed, including the
            // control row that setupControlButtons would add at the end.
            val tournament = TournamentManager.activeTournament ?: return
            val rewards = tournament.runtimeRewards

            if (rewards != null) {
                // Places other than 1 to 3 load an empty list.
                val items = when (place) {
                    1 -> rewards.firstPlace
                    2 -> rewards.secondPlace
                    3 -> rewards.thirdPlace
                    else -> emptyList()
                }

                // Items are copied into slots by list position and anything past index 26 is not
                // shown, which keeps the control row free; a list of 30 shows its first 27, and a
                // later save stores only what the slots then hold.
                items.forEachIndexed { index, item ->
                    if (index < 27) {
                        method_7629().method_5447(index, item.method_7972())
                    }
                }
            }

            // Add control buttons in the bottom row
            setupControlButtons()
        }

        /**
         * Fills 27 to 35 with filler and places Back at 27, Save at 31 and Clear at 35 over it;
         * method_7593 keeps this row from being edited.
         */
        private fun setupControlButtons() {
            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))

            // Fill bottom row with filler, buttons are placed over it
            for (i in 27 until 36) {
                method_7629().method_5447(i, filler.method_7972())
            }

            // Save button at slot 31
            val saveButton = class_1799(class_1802.field_8839)
            saveButton.method_57379(class_9334.field_49631, class_2561.method_43470("Sauvegarder").method_27695(class_124.field_1060, class_124.field_1067))
            saveButton.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Cliquez pour sauvegarder").method_27692(class_124.field_1080),
                class_2561.method_43470("les recompenses").method_27692(class_124.field_1080)
            )))
            method_7629().method_5447(31, saveButton)

            // Back button at slot 27
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            method_7629().method_5447(27, backButton)

            // Clear button at slot 35
            val clearButton = class_1799(class_1802.field_8197)
            clearButton.method_57379(class_9334.field_49631, class_2561.method_43470("Vider").method_27692(class_124.field_1061))
            method_7629().method_5447(35, clearButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            // The specific control slots are matched before the 27..35 range because when takes
            // the first matching branch; the rest of the bottom row is inert, and every other id,
            // including the reward slots and the player's inventory, falls through to super for
            // normal chest handling.
            when (slotId) {
                27 -> { // Back
                    // Back saves before closing, then returns to the rewards overview, which reads
                    // the new counts.
                    saveRewards()
                    serverPlayer.method_7346()
                    openRewardsConfigMenu(serverPlayer)
                    return
                }
                31 -> { // Save
                    saveRewards()
                    serverPlayer.method_43496(class_2561.method_43470("Recompenses sauvegardees!").method_27694 { s -> s.method_36139(0x55FF55) })
                    return
                }
                35 -> { // Clear
                    // Clear empties slots 0 to 26 and saves right after, so the place's stored
                    // list is replaced by what the emptied slots give, with no confirmation step.
                    for (i in 0 until 27) {
                        method_7629().method_5447(i, class_1799.field_8037)
                    }
                    saveRewards()
                    serverPlayer.method_43496(class_2561.method_43470("Recompenses videes!").method_27694 { s -> s.method_36139(0xFFFF55) })
                    return
                }
                in 27..35 -> {
                    // Control buttons area - prevent interaction
                    return
                }
            }

            // Allow normal slot interaction outside the control row
            super.method_7593(slotId, button, clickType, player)
        }

        private fun saveRewards() {
            // Does nothing without an active tournament. Otherwise it makes sure runtimeRewards
            // exists and passes copies of the non-empty stacks in slots 0 to 26, in slot order, to
            // setRewardsForPlace: stacks in slots 0, 5 and 20 become a three-item list, and
            // reopening loads them into slots 0, 1 and 2.
            val tournament = TournamentManager.activeTournament ?: return

            // runtimeRewards is created on the first save, which is when the overview counts can
            // rise from 0.
            if (tournament.runtimeRewards == null) {
                tournament.runtimeRewards = RuntimeRewards()
            }

            // Collect items from slots 0-26
            val items = mutableListOf<class_1799>()
            for (i in 0 until 27) {
                val item = method_7629().method_5438(i)
                if (!item.method_7960()) {
                    items.add(item.method_7972())
                }
            }

            tournament.runtimeRewards!!.setRewardsForPlace(place, items)

            PokemonLeagueMod.LOGGER.info("Saved ${items.size} reward items for place $place")
        }

        /**
         * Closing saves the current slots, so items left in the chest are kept as rewards; Back
         * saves once itself and then closes, so this can save a second time with the same slots.
         */
        override fun method_7595(player: class_1657) {
            // Save rewards when closing
            saveRewards()
            super.method_7595(player)
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 {
            // Shift-click moves items between the reward slots and the player inventory
            val slot = field_7761.getOrNull(index) ?: return class_1799.field_8037
            if (!slot.method_7681()) return class_1799.field_8037

            val stack = slot.method_7677()
            val originalStack = stack.method_7972()

            // Reward slots 0 to 26 are moved toward the player inventory range given as 36 and 72,
            // and inventory stacks toward 0 and 27; the control row 27 to 35 matches neither
            // branch and is not moved.
            if (index < 27) {
                // From chest to player inventory
                if (!method_7616(stack, 36, 72, true)) {
                    return class_1799.field_8037
                }
            } else if (index >= 36) {
                // From player inventory to chest
                if (!method_7616(stack, 0, 27, false)) {
                    return class_1799.field_8037
                }
            }

            // When method_7616 cannot move anything the method has already returned
            // class_1799.field_8037; after a move an emptied slot is set to field_8037 and any
            // other gets method_7668, and the copy taken before the move is returned.
            if (stack.method_7960()) {
                slot.method_7673(class_1799.field_8037)
            } else {
                slot.method_7668()
            }

            return originalStack
        }
    }

    // ========================================================================
    // TOURNAMENT CREATION
    // ========================================================================

    class ModeSelectContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_17326, containerId, playerInventory, class_1277(27), 3) {

        /**
         * The first creation step: it reads the draft in creationStates, stores the chosen mode
         * and moves on to the format screen.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 27) container.method_5447(i, filler.method_7972())

            // 1v1 mode
            val mode1v1 = class_1799(class_1802.field_8802)
            mode1v1.method_57379(class_9334.field_49631, class_2561.method_43470("Mode 1v1").method_27695(class_124.field_1060, class_124.field_1067))
            mode1v1.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Tournoi en solo").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour selectionner").method_27692(class_124.field_1054)
            )))
            container.method_5447(11, mode1v1)

            // 2v2 mode
            val mode2v2 = class_1799(class_1802.field_22022)
            mode2v2.method_57379(class_9334.field_49631, class_2561.method_43470("Mode 2v2").method_27695(class_124.field_1076, class_124.field_1067))
            mode2v2.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Tournoi en equipe de 2").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour selectionner").method_27692(class_124.field_1054)
            )))
            container.method_5447(15, mode2v2)

            // Back
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(18, backButton)

            // Close
            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(22, closeButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 27) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                11 -> {
                    // With no draft for this player, for example after clearState, the click does
                    // nothing; openCreationMenu is what creates the draft.
                    val state = creationStates[serverPlayer.method_5667()] ?: return
                    state.mode = TournamentMode.SINGLES_1V1
                    serverPlayer.method_7346()
                    openFormatMenu(serverPlayer)
                }
                15 -> {
                    val state = creationStates[serverPlayer.method_5667()] ?: return
                    state.mode = TournamentMode.DOUBLES_2V2
                    serverPlayer.method_7346()
                    openFormatMenu(serverPlayer)
                }
                // Back and Close both drop the draft; Back also returns to the admin hub.
                18 -> { serverPlayer.method_7346(); creationStates.remove(serverPlayer.method_5667()); openAdminMenu(serverPlayer) }
                22 -> { serverPlayer.method_7346(); creationStates.remove(serverPlayer.method_5667()) }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    /**
     * Only ModeSelectContainer opens this, after a mode is stored in the draft.
     */
    private fun openFormatMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Format du Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return FormatSelectContainer(syncId, playerInventory, player)
            }
        })
    }

    class FormatSelectContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

        /**
         * The draft is fetched once when the container is made and edited in place, so changes
         * land in creationStates too. If the player has no draft, a detached default is used:
         * edits show in the menu but mode stays null, so Create only closes the menu.
         */
        private val state = creationStates[serverPlayer.method_5667()] ?: TournamentCreationState()

        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 36) container.method_5447(i, filler.method_7972())

            // Winner bracket format
            val winnerFormat = class_1799(class_1802.field_8687)
            winnerFormat.method_57379(class_9334.field_49631, class_2561.method_43470("Winner Bracket: ${state.roundFormats.getWinnerFormat(1).displayName}").method_27695(class_124.field_1060, class_124.field_1067))
            winnerFormat.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Format pour le winner bracket").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour changer").method_27692(class_124.field_1054)
            )))
            container.method_5447(11, winnerFormat)

            // Loser bracket format
            val loserFormat = class_1799(class_1802.field_8725)
            loserFormat.method_57379(class_9334.field_49631, class_2561.method_43470("Loser Bracket: ${state.roundFormats.getLoserFormat(1).displayName}").method_27695(class_124.field_1061, class_124.field_1067))
            loserFormat.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Format pour le loser bracket").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour changer").method_27692(class_124.field_1054)
            )))
            container.method_5447(13, loserFormat)

            // Grand final format
            val grandFinalFormat = class_1799(class_1802.field_8137)
            grandFinalFormat.method_57379(class_9334.field_49631, class_2561.method_43470("Grand Final: ${state.roundFormats.grandFinal.displayName}").method_27695(class_124.field_1065, class_124.field_1067))
            grandFinalFormat.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Format pour la grande finale").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour changer").method_27692(class_124.field_1054)
            )))
            container.method_5447(15, grandFinalFormat)

            // Max participants
            val maxPlayers = class_1799(class_1802.field_8575)
            // The size label shows state.maxParticipants, which starts at 32 and changes by 8 per
            // click.
            maxPlayers.method_57379(class_9334.field_49631, class_2561.method_43470("Max Participants: ${state.maxParticipants}").method_27692(class_124.field_1075))
            maxPlayers.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Nombre maximum de participants").method_27692(class_124.field_1080),
                class_2561.method_43473(),
                class_2561.method_43470("Clic gauche: +8 | Clic droit: -8").method_27692(class_124.field_1054)
            )))
            container.method_5447(22, maxPlayers)

            // Back
            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(27, backButton)

            // Create
            val confirmButton = class_1799(class_1802.field_8839)
            confirmButton.method_57379(class_9334.field_49631, class_2561.method_43470("Creer le Tournoi").method_27695(class_124.field_1060, class_124.field_1067))
            // The summary shows "?" while mode is null, as with the detached default draft.
            confirmButton.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Mode: ${state.mode?.displayName ?: "?"}").method_27692(class_124.field_1068),
                class_2561.method_43470("Max: ${state.maxParticipants} joueurs").method_27692(class_124.field_1068),
                class_2561.method_43473(),
                class_2561.method_43470("Cliquez pour creer!").method_27692(class_124.field_1054)
            )))
            container.method_5447(35, confirmButton)
        }

        /**
         * Rows 1–6 of the winner bracket and rows 1–10 of the loser bracket are overwritten
         * together, so every round in a bracket always shares one format. The item text reads
         * round 1 only. Clicks inside the menu are handled here and never reach super. Ids outside
         * 0–35 are passed on.
         */
        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 36) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            when (slotId) {
                11 -> { // Winner bracket format
                    // Worked example: with round 1 at BO5, cycleFormat gives BO1, and BO1 is then
                    // written to winner rounds 1 to 6 whatever they held before.
                    val current = state.roundFormats.getWinnerFormat(1)
                    val next = cycleFormat(current)
                    for (i in 1..6) {
                        state.roundFormats.winnerBracket[i] = next
                    }
                    setupItems()
                }
                13 -> { // Loser bracket format
                    val current = state.roundFormats.getLoserFormat(1)
                    val next = cycleFormat(current)
                    for (i in 1..10) {
                        state.roundFormats.loserBracket[i] = next
                    }
                    setupItems()
                }
                15 -> { // Grand final
                    state.roundFormats.grandFinal = cycleFormat(state.roundFormats.grandFinal)
                    setupItems()
                }
                22 -> { // Max participants
                    // Button 0 adds 8 up to 64, any other button subtracts 8 down to 8: from 32 a
                    // button 0 click gives 40, at 64 it stays 64, and from 8 another button stays
                    // 8. Values stay multiples of 8 since they start at 32.
                    if (button == 0) state.maxParticipants = minOf(64, state.maxParticipants + 8)
                    else state.maxParticipants = maxOf(8, state.maxParticipants - 8)
                    setupItems()
                }
                // Back goes through openCreationMenu, which replaces the draft, so the chosen
                // mode, formats and size are reset and the mode screen shows again.
                27 -> { serverPlayer.method_7346(); openCreationMenu(serverPlayer) }
                // The menu closes before creation; createTournamentFromState ignores a draft with
                // no mode.
                35 -> { serverPlayer.method_7346(); createTournamentFromState(serverPlayer, state) }
            }
        }

        /**
         * Cycles BO1 to BO3 to BO5 and back to BO1. The when has no else, so a new BestOf value
         * stops this from compiling until it gets a successor.
         */
        private fun cycleFormat(current: BestOf): BestOf = when (current) {
            BestOf.BO1 -> BestOf.BO3
            BestOf.BO3 -> BestOf.BO5
            BestOf.BO5 -> BestOf.BO1
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    private fun createTournamentFromState(player: class_3222, state: TournamentCreationState) {
        // A draft without a mode returns here and is left in creationStates.
        val mode = state.mode ?: return
        val tournament = TournamentManager.createTournament(
            player,
            state.name,
            mode,
            state.roundFormats,
            maxParticipants = state.maxParticipants
        )
        // Registration opens right after a successful create; a null result skips it, and the
        // draft is removed in both cases.
        if (tournament != null) {
            TournamentManager.openRegistration()
        }
        creationStates.remove(player.method_5667())
    }

    /**
     * Reached from the admin hub when a tournament exists.
     */
    fun openManagementMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 = class_2561.method_43470("Gestion du Tournoi")

            override fun createMenu(syncId: Int, playerInventory: class_1661, p: class_1657): class_1703 {
                return ManagementContainer(syncId, playerInventory, player)
            }
        })
    }

    class ManagementContainer(
        containerId: Int,
        playerInventory: class_1661,
        private val serverPlayer: class_3222
    ) : class_1707(class_3917.field_18666, containerId, playerInventory, class_1277(36), 4) {

        /**
         * Built once per open and never rebuilt in place; each click either closes the menu, sends
         * a message, or does nothing when its state check fails.
         */
        init { setupItems() }

        private fun setupItems() {
            val container = method_7629()
            val tournament = TournamentManager.activeTournament

            val filler = class_1799(class_1802.field_8871)
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
            for (i in 0 until 36) container.method_5447(i, filler.method_7972())

            // With no tournament only a notice at 13 and Back at 27 are placed.
            if (tournament == null) {
                val noTournament = class_1799(class_1802.field_8077)
                noTournament.method_57379(class_9334.field_49631, class_2561.method_43470("Aucun tournoi en cours").method_27692(class_124.field_1061))
                container.method_5447(13, noTournament)

                val backButton = class_1799(class_1802.field_8107)
                backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
                container.method_5447(27, backButton)
                return
            }

            // Info
            val info = class_1799(class_1802.field_8529)
            info.method_57379(class_9334.field_49631, class_2561.method_43470(tournament.name).method_27695(class_124.field_1065, class_124.field_1067))
            info.method_57379(class_9334.field_49632, class_9290(listOf(
                class_2561.method_43470("Mode: ${tournament.mode.displayName}").method_27692(class_124.field_1068),
                class_2561.method_43470("Statut: ${tournament.statusString}").method_27692(class_124.field_1080),
                class_2561.method_43470("Participants: ${tournament.participantCount}/${tournament.maxParticipants}").method_27692(class_124.field_1075)
            )))
            container.method_5447(4, info)

            // Start appears only during REGISTRATION and force end only while IN_PROGRESS; the
            // bracket, rewards and cancel buttons are placed in every state.
            if (tournament.state == TournamentState.REGISTRATION) {
                val startButton = class_1799(class_1802.field_8839)
                startButton.method_57379(class_9334.field_49631, class_2561.method_43470("Demarrer le Tournoi").method_27695(class_124.field_1060, class_124.field_1067))
                startButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("${tournament.participantCount} participants inscrits").method_27692(class_124.field_1080),
                    class_2561.method_43473(),
                    class_2561.method_43470("Cliquez pour demarrer").method_27692(class_124.field_1054)
                )))
                container.method_5447(10, startButton)
            }

            val bracketButton = class_1799(class_1802.field_8204)
            bracketButton.method_57379(class_9334.field_49631, class_2561.method_43470("Voir le Bracket").method_27692(class_124.field_1075))
            container.method_5447(12, bracketButton)

            // Rewards config
            val rewardsButton = class_1799(class_1802.field_8106)
            rewardsButton.method_57379(class_9334.field_49631, class_2561.method_43470("Configurer Recompenses").method_27692(class_124.field_1065))
            container.method_5447(14, rewardsButton)

            val cancelButton = class_1799(class_1802.field_8197)
            cancelButton.method_57379(class_9334.field_49631, class_2561.method_43470("Annuler le Tournoi").method_27695(class_124.field_1061, class_124.field_1067))
            container.method_5447(16, cancelButton)

            if (tournament.state == TournamentState.IN_PROGRESS) {
                val forceEndButton = class_1799(class_1802.field_8626)
                forceEndButton.method_57379(class_9334.field_49631, class_2561.method_43470("Forcer la Fin").method_27692(class_124.field_1079))
                forceEndButton.method_57379(class_9334.field_49632, class_9290(listOf(
                    class_2561.method_43470("Termine le tournoi de force").method_27692(class_124.field_1080),
                    class_2561.method_43470("Sans ceremonie ni recompenses").method_27692(class_124.field_1061)
                )))
                container.method_5447(22, forceEndButton)
            }

            val backButton = class_1799(class_1802.field_8107)
            backButton.method_57379(class_9334.field_49631, class_2561.method_43470("Retour").method_27692(class_124.field_1080))
            container.method_5447(27, backButton)

            val closeButton = class_1799(class_1802.field_8077)
            closeButton.method_57379(class_9334.field_49631, class_2561.method_43470("Fermer").method_27692(class_124.field_1061))
            container.method_5447(35, closeButton)
        }

        override fun method_7593(slotId: Int, button: Int, clickType: class_1713, player: class_1657) {
            if (slotId < 0 || slotId >= 36) {
                super.method_7593(slotId, button, clickType, player)
                return
            }

            // activeTournament is read again at click time, and the start and force-end branches
            // repeat their state checks, so a click on their slot while it holds filler does
            // nothing.
            val tournament = TournamentManager.activeTournament

            when (slotId) {
                10 -> if (tournament?.state == TournamentState.REGISTRATION) {
                    serverPlayer.method_7346()
                    TournamentManager.startTournament(serverPlayer)
                }
                // Without a bracket the menu stays open and a chat message explains it.
                12 -> if (tournament?.bracket != null) {
                    serverPlayer.method_7346()
                    openBracketMenu(serverPlayer)
                } else {
                    serverPlayer.method_43496(class_2561.method_43470("Le bracket n'est pas encore genere!").method_27694 { s -> s.method_36139(0xFF5555) })
                }
                14 -> { serverPlayer.method_7346(); openRewardsConfigMenu(serverPlayer) }
                // Cancel has no state check and calls endTournament(true); force end at 22 calls
                // endTournament(false) and needs IN_PROGRESS.
                16 -> { serverPlayer.method_7346(); TournamentManager.endTournament(true) }
                22 -> if (tournament?.state == TournamentState.IN_PROGRESS) {
                    serverPlayer.method_7346()
                    TournamentManager.endTournament(false)
                }
                27 -> { serverPlayer.method_7346(); openAdminMenu(serverPlayer) }
                35 -> { serverPlayer.method_7346() }
            }
        }

        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    }

    /**
     * Drops both per-player entries for this UUID; removing a key that is absent leaves the map
     * unchanged, so it can be called for any player.
     */
    fun clearState(playerId: UUID) {
        creationStates.remove(playerId)
        pendingPositionSets.remove(playerId)
    }
}
