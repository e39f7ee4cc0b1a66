/*
 * Runs one server-wide tournament at a time: creation, registration, a five-minute countdown,
 * bracket play in configured arenas and a closing ceremony. The session moves through CREATED,
 * REGISTRATION, STARTING, IN_PROGRESS, CEREMONY and FINISHED, and endTournament can drop it from
 * any state. Progress comes from two sources. One is afterOnServer callbacks that reschedule
 * themselves and re-read the session or match state when they fire. The other is outside calls
 * into handleBattleResult, handlePlayerForfeit, handlePlayerDisconnect and handlePlayerReconnect.
 * The maps playerToTournament, arenaToMatch and playerToMatch mirror the session and must change
 * in step with it. initialize must run first.
 */
package com.evtator.pokemonleague.tournament

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.scheduling.afterOnServer
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.economy.EconomyManager
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.inventory.InventoryManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.ranked.RankedManager
import com.evtator.pokemonleague.ranked.RankedQueue
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1259
import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_1799
import net.minecraft.class_1934
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3213
import net.minecraft.class_3222
import net.minecraft.class_7923
import net.minecraft.server.MinecraftServer

/**
 * Manages the overall tournament system.
 * Handles tournament lifecycle, participant registration, bracket progression.
 */
object TournamentManager {

    /**
     * Null until initialize and again after shutdown. Every online-player lookup, broadcast and
     * world lookup goes through server?., so while it is null those steps quietly do nothing
     * instead of throwing.
     */
    private var server: MinecraftServer? = null
    /**
     * config is lateinit, so reading config, or calling reloadConfig or createTournament before initialize
     * throws UninitializedPropertyAccessException.
     */
    lateinit var config: TournamentConfig
        /**
         * Replaced only by initialize and reloadConfig. Intervals, delays and positions are read
         * from it when each step runs, so a reload during a tournament affects the later
         * broadcasts, countdowns and teleports of that same session.
         */
        private set

    // Active tournament
    var activeTournament: TournamentSession? = null
        /**
         * Holds at most one session. It is set by createTournament and cleared by endCeremony or
         * endTournament. Most scheduled callbacks read it when they fire rather than capturing it,
         * which is how they notice a cancelled tournament.
         */
        private set

    // Player to tournament mapping
    private val playerToTournament = ConcurrentHashMap<UUID, UUID>()

    // Arena to match mapping
    private val arenaToMatch = ConcurrentHashMap<String, UUID>()

    // Player to match mapping (to quickly find a player's current match)
    private val playerToMatch = ConcurrentHashMap<UUID, UUID>()

    // Registration broadcast task control
    private var broadcastTaskRunning = false

    // Spectator system
    private val tournamentSpectators = ConcurrentHashMap<UUID, class_1934>()
    /**
     * Written only for players already in tournamentSpectators, and emptied together with it, so
     * every key here is a current spectator. The value is the arena whose boss bars that spectator
     * was added to.
     */
    private val spectatorArenaChoice = ConcurrentHashMap<UUID, String>() // player -> arenaId

    // Boss bars for battles
    private val arenaBossBars = ConcurrentHashMap<String, Pair<class_3213, class_3213>>() // arenaId -> (bar1, bar2)
    /**
     * Keeps a single boss bar refresh loop alive. createBossBarsForMatch starts the loop only when
     * this is false. cleanupAllBossBars and endTournament reset it, and the pending loop callback
     * sees the reset on its next run and stops.
     */
    private var bossBarTaskRunning = false

    /**
     * Must be the first call: it stores the server used for every player lookup and loads the
     * config that most other methods read.
     */
    fun initialize(server: MinecraftServer) {
        this.server = server
        this.config = TournamentConfig.load()
        PokemonLeagueMod.LOGGER.info("TournamentManager initialized")
    }

    /**
     * Goes through endTournament while server is still set, so online participants can still be
     * found, restored and teleported back. Clearing server first would turn those steps into
     * no-ops.
     */
    fun shutdown() {
        activeTournament?.let {
            endTournament(cancelled = true)
        }
        broadcastTaskRunning = false
        server = null
        PokemonLeagueMod.LOGGER.info("TournamentManager shutdown")
    }

    /**
     * Reload the tournament configuration.
     */
    fun reloadConfig() {
        // Only swaps the config object. Arenas already held by running matches stay in
        // arenaToMatch, and newly listed arenas become usable at the next getAvailableArenas call.
        config = TournamentConfig.load()
        PokemonLeagueMod.LOGGER.info("Tournament config reloaded")
    }

    // =====================================================
    // TOURNAMENT CREATION
    // =====================================================

    fun createTournament(
        creator: class_3222,
        name: String,
        mode: TournamentMode,
        roundFormats: RoundFormats = RoundFormats(),
        rewards: TournamentRewards = TournamentRewards(),
        maxParticipants: Int = 32
    ): TournamentSession? {
        // Only one session is allowed, so creation is refused while any session exists, including
        // one still in its ceremony. The caller gets null and the creator an error message.
        if (activeTournament != null) {
            creator.method_43496(class_2561.method_43470("Un tournoi est deja en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return null
        }

        // Both refusals happen before a session is built, so a failed creation leaves nothing to
        // clean up.
        if (!config.hasMinimumArenas()) {
            creator.method_43496(class_2561.method_43470("Aucune arene configuree! Utilisez /tournament admin positions")
                .method_27694 { it.method_36139(0xFF5555) })
            return null
        }

        // Nothing is announced or opened here. openRegistration must follow, and it only proceeds
        // from CREATED.
        val session = TournamentSession(
            creatorId = creator.method_5667(),
            creatorName = creator.method_5477().string,
            name = name,
            mode = mode,
            maxParticipants = maxParticipants,
            roundFormats = roundFormats,
            rewards = rewards
        )

        activeTournament = session

        creator.method_43496(class_2561.method_43470("Tournoi '$name' cree! Utilisez /tournament admin start pour le demarrer.")
            .method_27694 { it.method_36139(0x55FF55) })

        PokemonLeagueMod.LOGGER.info("Tournament '$name' created by ${creator.method_5477().string}")
        return session
    }

    // =====================================================
    // REGISTRATION
    // =====================================================

    fun openRegistration(): Boolean {
        val tournament = activeTournament ?: return false
        // Registration opens once per session. A second call, or a call after the start, returns
        // false with no side effects.
        if (tournament.state != TournamentState.CREATED) return false

        tournament.state = TournamentState.REGISTRATION
        tournament.registrationOpenedAt = System.currentTimeMillis()

        // Start periodic registration broadcast
        startRegistrationBroadcast()

        val announcement = class_2561.method_43470("=== TOURNOI: ${tournament.name} ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        broadcastToServer(announcement)

        val mode = class_2561.method_43470("Mode: ${tournament.mode.displayName} | Inscriptions ouvertes!")
            .method_27694 { it.method_36139(0x55FF55) }
        broadcastToServer(mode)

        val clickToJoin = class_2561.method_43470("[Cliquez pour rejoindre /tournois join]")
            .method_27694 { style ->
                style.method_36139(0xFFFF55)
                    .method_10958(class_2558(
                        class_2558.class_2559.field_11750,
                        "/tournois join"
                    ))
                    .method_30938(true)
            }
        broadcastToServer(clickToJoin)

        PokemonLeagueMod.LOGGER.info("Tournament registration opened")
        return true
    }

    /**
     * Start broadcasting tournament info periodically during registration.
     */
    private fun startRegistrationBroadcast() {
        // Keeps a second loop from starting while one is pending. The flag is cleared by
        // startTournament, endTournament and shutdown, and by the loop itself when it finds
        // registration closed.
        if (broadcastTaskRunning) return
        broadcastTaskRunning = true

        // The first reminder waits a full interval because openRegistration has just announced.
        // With a 60-second interval, reminders come at 60, 120, 180 seconds and so on.
        afterOnServer(seconds = config.registrationBroadcastIntervalSeconds.toFloat()) {
            registrationBroadcastLoop()
        }
    }

    /**
     * Each run broadcasts the current count and schedules the next run, so the chain lives until a
     * run finds no session or a state other than REGISTRATION. Example: opened at 0 with a
     * 60-second interval and started at 150, reminders go out at 60 and 120, and the run at 180
     * sees STARTING and ends the chain.
     */
    private fun registrationBroadcastLoop() {
        val tournament = activeTournament
        if (tournament == null || tournament.state != TournamentState.REGISTRATION) {
            broadcastTaskRunning = false
            return
        }

        // Broadcast tournament info
        val info = class_2561.method_43470("[TOURNOI] ${tournament.name} - ${tournament.participantCount}/${tournament.maxParticipants} inscrits")
            .method_27694 { it.method_36139(0xFFD700) }
        broadcastToServer(info)

        val clickToJoin = class_2561.method_43470("[Cliquez pour rejoindre /tournois join]")
            .method_27694 { style ->
                style.method_36139(0x55FF55)
                    .method_10958(class_2558(
                        class_2558.class_2559.field_11750,
                        "/tournois join"
                    ))
                    .method_30938(true)
            }
        broadcastToServer(clickToJoin)

        // Schedule next broadcast
        afterOnServer(seconds = config.registrationBroadcastIntervalSeconds.toFloat()) {
            registrationBroadcastLoop()
        }
    }

    /**
     * Checks run in a fixed order, and the first one that fails picks the refusal message and
     * returns false with nothing changed. A successful call adds a one-player entry, maps the
     * player to the session and broadcasts the new count to everyone.
     */
    fun registerPlayer(player: class_3222): Boolean {
        val tournament = activeTournament
        if (tournament == null) {
            player.method_43496(class_2561.method_43470("Aucun tournoi en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        if (!tournament.isRegistrationOpen) {
            player.method_43496(class_2561.method_43470("Les inscriptions sont fermees!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        if (tournament.isFull) {
            player.method_43496(class_2561.method_43470("Le tournoi est complet!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Reads playerToTournament, not the participants list. canPlayerJoinTournament repeats
        // this test, so checking here first gives the more specific already-registered message.
        if (isPlayerInTournament(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous etes deja inscrit!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Check if player is in another activity
        if (!canPlayerJoinTournament(player)) {
            player.method_43496(class_2561.method_43470("Vous ne pouvez pas rejoindre le tournoi (deja en combat/gym/duel)")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Create participant
        val participant = TournamentParticipant(
            player.method_5667().toString(),
            listOf(player.method_5667().toString()),
            listOf(player.method_5477().string),
            player.method_5477().string,
            originalWorld = player.method_37908().method_27983().method_29177().toString(),
            originalX = player.method_23317(),
            originalY = player.method_23318(),
            originalZ = player.method_23321(),
            originalYaw = player.method_36454(),
            originalPitch = player.method_36455()
        )

        // The list and the map must change together. isPlayerInTournament reads the map, while
        // preparation, bracket generation and the end-of-tournament passes walk the list.
        tournament.participants.add(participant)
        playerToTournament[player.method_5667()] = tournament.tournamentId

        player.method_43496(class_2561.method_43470("Vous etes inscrit au tournoi '${tournament.name}'!")
            .method_27694 { it.method_36139(0x55FF55) })
        player.method_43496(class_2561.method_43470("Vous serez teleporte 30 secondes avant le debut.")
            .method_27694 { it.method_36139(0xAAAAAA) })

        // Broadcast new participant
        val broadcast = class_2561.method_43470("[TOURNOI] ${player.method_5477().string} s'est inscrit! (${tournament.participantCount}/${tournament.maxParticipants})")
            .method_27694 { it.method_36139(0xFFFF55) }
        broadcastToServer(broadcast)

        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} registered for tournament")
        return true
    }

    /**
     * What leaving does depends on the state. Before the countdown it only removes the entry.
     * During the countdown it also undoes preparation. Once play has begun it becomes a
     * disqualification. Returns false when there is no session or the player has no entry.
     */
    fun unregisterPlayer(player: class_3222): Boolean {
        val tournament = activeTournament ?: return false
        val participant = tournament.findParticipant(player.method_5667()) ?: return false

        when {
            tournament.state == TournamentState.REGISTRATION -> {
                // Simple case - just remove from list
                tournament.participants.remove(participant)
                playerToTournament.remove(player.method_5667())
                player.method_43496(class_2561.method_43470("Vous avez quitte le tournoi.")
                    .method_27694 { it.method_36139(0xFFFF55) })
                return true
            }
            // In STARTING the inventory and position may already have been saved at the 30-second
            // mark, so both are restored along with leaving the list (the position only if the
            // inventory was saved).
            tournament.state == TournamentState.STARTING -> {
                // Remove from list
                tournament.participants.remove(participant)
                playerToTournament.remove(player.method_5667())
                // Restore state
                removeSaturation(player)
                if (InventoryManager.restoreInventory(player)) teleportParticipantBack(participant)
                player.method_43496(class_2561.method_43470("Vous avez quitte le tournoi.")
                    .method_27694 { it.method_36139(0xFFFF55) })
                return true
            }
            // In this branch the entry stays in the list. disqualifyParticipant marks it
            // eliminated, hands any running match to the opponent and moves the members to the
            // spectator area. It needs a bracket, so it does nothing before one exists.
            tournament.isActive -> {
                // Forfeit/disqualify
                disqualifyParticipant(participant, "Abandon volontaire")
                return true
            }
            else -> return false
        }
    }

    // =====================================================
    // TOURNAMENT LIFECYCLE
    // =====================================================

    fun startTournament(admin: class_3222): Boolean {
        val tournament = activeTournament ?: return false

        // Starting is only possible from REGISTRATION, so a second start during the countdown is
        // refused.
        if (tournament.state != TournamentState.REGISTRATION) {
            admin.method_43496(class_2561.method_43470("Le tournoi n'est pas en phase d'inscription!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        if (!tournament.hasEnoughParticipants()) {
            admin.method_43496(class_2561.method_43470("Pas assez de participants! (minimum: ${tournament.minimumParticipants})")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Start the countdown - 5 minutes before actual start
        tournament.state = TournamentState.STARTING
        // Clearing the flag does not cancel the pending reminder. That callback still fires once,
        // finds the state STARTING and ends the chain.
        broadcastTaskRunning = false // Stop registration broadcast

        // Announce tournament starting in 5 minutes
        val startAnnounce = class_2561.method_43470("=== LE TOURNOI ${tournament.name} COMMENCE DANS 5 MINUTES! ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        broadcastToServer(startAnnounce)

        val infoMsg = class_2561.method_43470("Les inscriptions sont fermees! ${tournament.participantCount} participants.")
            .method_27694 { it.method_36139(0xFFFF55) }
        broadcastToServer(infoMsg)

        val prepMsg = class_2561.method_43470("Les joueurs seront teleportes 30 secondes avant le debut.")
            .method_27694 { it.method_36139(0xAAAAAA) }
        broadcastToServer(prepMsg)

        admin.method_43496(class_2561.method_43470("Demarrage du tournoi dans 5 minutes...")
            .method_27694 { it.method_36139(0x55FF55) })

        PokemonLeagueMod.LOGGER.info("Tournament '${tournament.name}' starting countdown (5 min) with ${tournament.participantCount} participants")

        // Start pre-tournament countdown (5 minutes = 300 seconds)
        startPreTournamentCountdown(300)

        return true
    }

    /**
     * Pre-tournament countdown starting 5 minutes before.
     * @param remainingSeconds Seconds remaining until tournament starts
     */
    private fun startPreTournamentCountdown(remainingSeconds: Int) {
        // Each call handles one second and schedules the next, so a start at 300 makes a chain of
        // 301 calls down to 0. Ending or cancelling the session breaks the chain at the next call,
        // which finds no session or a state other than STARTING.
        val tournament = activeTournament ?: return
        if (tournament.state != TournamentState.STARTING) return

        // Only the listed seconds produce a message; every other second just schedules the next
        // tick. Starting from 300, the 30-second branch runs 270 ticks, about four and a half
        // minutes, after startTournament.
        when (remainingSeconds) {
            120 -> {
                val msg = class_2561.method_43470("[TOURNOI] Debut dans 2 minutes!")
                    .method_27694 { it.method_36139(0xFFFF55).method_10982(true) }
                broadcastToServer(msg)
            }
            60 -> {
                val msg = class_2561.method_43470("[TOURNOI] Debut dans 1 minute!")
                    .method_27694 { it.method_36139(0xFFFF55).method_10982(true) }
                broadcastToServer(msg)
            }
            30 -> {
                val msg = class_2561.method_43470("[TOURNOI] Debut dans 30 secondes!")
                    .method_27694 { it.method_36139(0xFF5555).method_10982(true) }
                broadcastToServer(msg)
                // Teleport all participants to waiting area
                prepareAllParticipants()
            }
            10 -> {
                val msg = class_2561.method_43470("[TOURNOI] Debut dans 10 secondes!")
                    .method_27694 { it.method_36139(0xFF5555).method_10982(true) }
                broadcastToServer(msg)
            }
            5, 4, 3, 2, 1 -> {
                val msg = class_2561.method_43470("[TOURNOI] $remainingSeconds...")
                    .method_27694 { it.method_36139(0xFF5555).method_10982(true) }
                broadcastToServer(msg)
            }
        }

        // At zero no further tick is scheduled. The final message and the real start happen in
        // this same call.
        if (remainingSeconds > 0) {
            // Schedule next countdown tick
            afterOnServer(1.0f) {
                startPreTournamentCountdown(remainingSeconds - 1)
            }
        } else {
            // Actually start the tournament
            val startMsg = class_2561.method_43470("[TOURNOI] C'EST PARTI!")
                .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            broadcastToServer(startMsg)
            actuallyStartTournament()
        }
    }

    /**
     * Prepare all participants - save their data and teleport to waiting area
     */
    private fun prepareAllParticipants() {
        // Runs once, at the 30-second mark, and only members online at that moment are prepared.
        // An offline member keeps the registration-time position and has no saved inventory, which
        // matters to the hasSavedInventory check in endTournament.
        val tournament = activeTournament ?: return

        val msg = class_2561.method_43470("[TOURNOI] Teleportation des participants!")
            .method_27694 { it.method_36139(0x55FFFF).method_10982(true) }
        broadcastToServer(msg)

        tournament.participants.forEach { participant ->
            participant.getUUIDs().forEach { playerId ->
                val player = server?.method_3760()?.method_14602(playerId)
                if (player != null) {
                    // Store original position
                    val updatedParticipant = participant.copy(
                        originalWorld = player.method_37908().method_27983().method_29177().toString(),
                        originalX = player.method_23317(),
                        originalY = player.method_23318(),
                        originalZ = player.method_23321(),
                        originalYaw = player.method_36454(),
                        originalPitch = player.method_36455()
                    )
                    // Update in tournament
                    val index = tournament.participants.indexOf(participant)
                    // The entry is found again by equality and swapped for the copy with the fresh
                    // position. If it cannot be found, the copy is dropped and the old position
                    // stays. Replacing an element in place leaves the list size unchanged during
                    // this forEach.
                    if (index >= 0) {
                        tournament.participants[index] = updatedParticipant
                    }

                    // Clear and save inventory
                    InventoryManager.saveAndClearInventory(player)

                    // Apply healing saturation
                    applySaturation(player)

                    // Teleport to waiting room
                    teleportToPosition(player, config.waitingRoomPosition)

                    player.method_43496(class_2561.method_43470("Vous avez ete teleporte! Le tournoi commence dans 30 secondes.")
                        .method_27694 { it.method_36139(0x55FFFF) })
                }
            }
        }
    }

    /**
     * Actually start the tournament after countdown completes
     */
    private fun actuallyStartTournament() {
        // Runs when the countdown reaches zero. It re-checks the minimum, forms 2v2 teams, builds
        // the bracket from the final list, sets IN_PROGRESS and starts the first matches. A failed
        // minimum cancels the whole session through endTournament instead.
        val tournament = activeTournament ?: return
        // Leaves during the countdown may have brought the tournament under its minimum
        if (!tournament.hasEnoughParticipants()) {
            broadcastToServer(class_2561.method_43470("Pas assez de participants! (minimum: ${tournament.minimumParticipants})")
                .method_27694 { it.method_36139(0xFF5555) })
            return endTournament(cancelled = true)
        }
        // Teams are formed before the bracket, so the bracket is built from team entries rather
        // than single players.
        if (tournament.mode == TournamentMode.DOUBLES_2V2) formTeams(tournament)

        // Generate bracket
        val bracket = TournamentBracket(
            tournament.tournamentId,
            tournament.participantCount
        )
        // The bracket gets a copy of the list, so later changes to participants do not alter the
        // list it was generated from.
        bracket.generate(tournament.participants.toList(), tournament.roundFormats)
        tournament.bracket = bracket

        tournament.state = TournamentState.IN_PROGRESS
        tournament.startedAt = System.currentTimeMillis()

        // Announce bracket
        val announcement = class_2561.method_43470("=== LE TOURNOI ${tournament.name} COMMENCE! ===")
            .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
        broadcastToServer(announcement)

        val info = class_2561.method_43470("${tournament.participantCount} participants - Mode: ${tournament.mode.displayName}")
            .method_27694 { it.method_36139(0xFFFF55) }
        broadcastToServer(info)

        // Start first matches
        scheduleNextMatches()

        PokemonLeagueMod.LOGGER.info("Tournament '${tournament.name}' started with ${tournament.participantCount} participants")
    }

    /**
     * 2v2: the registrants are paired in registration order into two-player teams. An odd one out
     * leaves the tournament as a leave before the start does.
     */
    private fun formTeams(tournament: TournamentSession) {
        // An odd count leaves one player without a partner, so the last registrant is dropped.
        // Example: five registrants become two teams, first with second and third with fourth, and
        // the fifth leaves.
        if (tournament.participants.size % 2 == 1) {
            val odd = tournament.participants.last()
            // The state is STARTING here, so unregisterPlayer also removes saturation from an
            // online odd player, restores their inventory and sends them back. The two removals
            // below also cover an offline odd player.
            server?.method_3760()?.method_14602(odd.getUUIDs()[0])?.let { unregisterPlayer(it) }
            tournament.participants.remove(odd)
            playerToTournament.remove(odd.getUUIDs()[0])
        }
        // Each single entry is stored under its primary UUID before merging.
        // teleportParticipantBack can then return each member to the position of their own entry
        // rather than their team's.
        tournament.participants.forEach { tournament.memberEntries[it.getPrimaryUUID()] = it }
        // chunked(2) gives exact pairs because the list is even by now. The team keeps every other
        // field of the first member, including the saved position, and joins both members' ids,
        // names and display names.
        val teams = tournament.participants.chunked(2) { (a, b) ->
            a.copy(playerIds = a.playerIds + b.playerIds, playerNames = a.playerNames + b.playerNames, displayName = "${a.displayName} & ${b.displayName}")
        }
        tournament.participants.clear()
        tournament.participants.addAll(teams)
    }

    /**
     * Starts as many ready matches as the free arenas and the cap of four concurrent matches
     * allow. It then either finalizes the tournament or, when nothing is ready and nothing is
     * running, tries the grand final. It is called at the start, after each completed match and
     * after a failed battle start.
     */
    private fun scheduleNextMatches() {
        val tournament = activeTournament ?: return
        val bracket = tournament.bracket ?: return

        // Get ready matches
        val readyMatches = bracket.getReadyMatches()

        // Get available arenas
        val availableArenas = getAvailableArenas()

        // Calculate how many concurrent matches we can start
        val currentActiveCount = tournament.activeMatches.size
        // Example: 6 ready matches, 3 free arenas and 2 already running give min(6, 3, 2) = 2 new
        // matches. With four running, the cap term is 0 and nothing starts.
        val maxNewMatches = minOf(
            readyMatches.size,
            availableArenas.size,
            4 - currentActiveCount // Max 4 concurrent
        )

        PokemonLeagueMod.LOGGER.info("Scheduling matches: ${readyMatches.size} ready, ${availableArenas.size} arenas available, $currentActiveCount active")

        // Start matches in available arenas
        readyMatches.take(maxNewMatches).forEachIndexed { index, match ->
            if (index < availableArenas.size) {
                startMatch(match, availableArenas[index])
            }
        }

        // Check if tournament is complete
        if (bracket.isTournamentComplete()) {
            // Completion is checked on every call, after any new matches have been started.
            finalizeTournament()
        } else if (readyMatches.isEmpty() && tournament.activeMatches.isEmpty()) {
            // Grand final might be ready now
            val grandFinal = bracket.grandFinal
            // The grand final is tried only when no other match is ready or running, and only if
            // it is ready and still PENDING. With no free arena it waits for the next call.
            if (grandFinal != null && grandFinal.isReady && grandFinal.state == MatchState.PENDING) {
                // Start grand final
                val arena = availableArenas.firstOrNull()
                if (arena != null) {
                    startMatch(grandFinal, arena)
                }
            }
        }
    }

    /**
     * Returns configured arenas in config order, minus those held in arenaToMatch. An arena comes
     * back only when completeMatch or handleMatchError removes its entry.
     */
    private fun getAvailableArenas(): List<String> {
        return config.getConfiguredArenas()
            .filter { !arenaToMatch.containsKey(it.arenaId) }
            .map { it.arenaId }
    }

    /**
     * Registers the match everywhere before any player is moved: the arena, the state,
     * activeMatches and playerToMatch for every member. Members are then teleported to their
     * spawns and told the pairing, boss bars are created and the game countdown begins.
     */
    private fun startMatch(match: TournamentMatch, arenaId: String) {
        val tournament = activeTournament ?: return
        val arena = config.getArena(arenaId) ?: return
        // A disqualified entrant's match goes to the other side without a battle
        val out = listOfNotNull(match.participant1, match.participant2).firstOrNull { it.isEliminated }
        // This completeMatch runs before any arena is assigned, so its arena cleanup frees
        // nothing, and it checks for new matches two seconds later. Example: if participant2 was
        // disqualified earlier, participant1 takes the match without a battle.
        if (out != null) return completeMatch(match, (if (out == match.participant1) match.participant2 else match.participant1)!!, out)

        // Assign arena
        match.arenaId = arenaId
        match.state = MatchState.WAITING_PLAYERS
        tournament.activeMatches[match.matchId] = match
        arenaToMatch[arenaId] = match.matchId

        // Track players
        match.participant1?.getUUIDs()?.forEach { playerToMatch[it] = match.matchId }
        // Every member is mapped, so a result, forfeit or disconnect from any single member finds
        // the match.
        match.participant2?.getUUIDs()?.forEach { playerToMatch[it] = match.matchId }

        PokemonLeagueMod.LOGGER.info("Starting match: ${match.getMatchDisplayName()} in $arenaId")

        // Teleport players
        match.participant1?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, arena.player1Spawn)
            }
        }
        match.participant2?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, arena.player2Spawn)
            }
        }

        // Announce match
        val p1Name = match.participant1?.displayName ?: "TBD"
        val p2Name = match.participant2?.displayName ?: "TBD"

        match.getAllPlayerIds().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(class_2561.method_43470("=== ${match.getRoundDisplayName()} ===")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
                player.method_43496(class_2561.method_43470("$p1Name VS $p2Name")
                    .method_27694 { it.method_36139(0x55FF55) })
            }
        }

        // Create boss bars for the match
        createBossBarsForMatch(match, arenaId)

        // Start countdown
        startMatchCountdown(match)
    }

    /**
     * Used for the first game and, from handleBattleResult, for each later game of a series.
     * Setting COUNTDOWN here is what lets matchCountdown keep ticking; any other state stops it.
     */
    private fun startMatchCountdown(match: TournamentMatch) {
        match.state = MatchState.COUNTDOWN

        // Start countdown
        matchCountdown(match, config.countdownSeconds)
    }

    /**
     * Called by matchCountdown at zero. Online members are looked up again because anyone may have
     * left during the countdown. An entry with no member online is disqualified before any healing
     * happens.
     */
    private fun startBattle(match: TournamentMatch) {
        val tournament = activeTournament ?: return
        // Set before the checks below, so a result or a disconnect arriving during the battle is
        // accepted by handleBattleResult and handlePlayerDisconnect.
        match.state = MatchState.IN_BATTLE

        // Get online players
        val p1Players = match.participant1?.getUUIDs()?.mapNotNull { server?.method_3760()?.method_14602(it) } ?: emptyList()
        val p2Players = match.participant2?.getUUIDs()?.mapNotNull { server?.method_3760()?.method_14602(it) } ?: emptyList()

        // Verify players are online: a side with no player online loses the match by walkover
        if (p1Players.isEmpty() || p2Players.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Not enough players for tournament match")
            // When both sides are empty, participant1 is the one disqualified, and the opponent
            // takes the match through completeMatch.
            disqualifyParticipant((if (p1Players.isEmpty()) match.participant1 else match.participant2)!!, "Deconnecte")
            return
        }

        // Heal all Pokemon before battle
        (p1Players + p2Players).forEach { healPlayerParty(it) }

        // Notify players
        match.getAllPlayerIds().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(class_2561.method_43470("Les items sont desactives!")
                    .method_27694 { it.method_36139(0xFF5555) })
            }
        }

        // Start battle
        try {
            // Singles uses only the first online member of each side. Doubles gets the whole
            // lists.
            if (tournament.mode == TournamentMode.SINGLES_1V1) {
                start1v1Battle(match, p1Players[0], p2Players[0])
            } else {
                start2v2Battle(match, p1Players, p2Players)
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to start tournament battle", e)
            handleMatchError(match)
        }
    }

    /**
     * Builds one actor per player from their unfainted party members and starts a singles battle.
     * A player with nothing able to fight loses the match by disqualification instead.
     */
    private fun start1v1Battle(match: TournamentMatch, player1: class_3222, player2: class_3222) {
        val party1 = Cobblemon.storage.getParty(player1)
        val party2 = Cobblemon.storage.getParty(player2)

        val pokemon1 = party1.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
        val pokemon2 = party2.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }

        if (pokemon1.isEmpty() || pokemon2.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Players don't have valid Pokemon")
            // When neither player has a usable Pokemon, participant1 is the one disqualified.
            disqualifyParticipant((if (pokemon1.isEmpty()) match.participant1 else match.participant2)!!, "Pas de Pokemon en etat de combattre")
            return
        }

        val actor1 = PlayerBattleActor(player1.method_5667(), pokemon1)
        val actor2 = PlayerBattleActor(player2.method_5667(), pokemon2)

        val side1 = BattleSide(actor1)
        val side2 = BattleSide(actor2)

        // Bag Clause forbids item use; the shared format's rules are restored afterwards
        val format = BattleFormat.GEN_9_SINGLES
        val originalRuleSet = format.ruleSet
        format.ruleSet = format.ruleSet + "Bag Clause"

        try {
            val result = BattleRegistry.startBattle(format, side1, side2, false)
            // An error result goes to handleMatchError, which closes the match and frees its
            // arena.
            result.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 1v1 tournament: ${error.errors.joinToString()}")
                handleMatchError(match)
            }
            result.ifSuccessful { battle ->
                PokemonLeagueMod.LOGGER.info("Tournament 1v1 battle started: ${battle.battleId}")
            }
        } finally {
            // The finally block also runs when startBattle throws. The exception then reaches the
            // catch in startBattle with the format's original rules already back in place.
            format.ruleSet = originalRuleSet
        }
    }

    /**
     * The map lambdas are inline, so each return leaves start2v2Battle itself. A member of team
     * one with no usable Pokemon disqualifies that team before team two is even built.
     */
    private fun start2v2Battle(match: TournamentMatch, team1Players: List<class_3222>, team2Players: List<class_3222>) {
        val team1Actors = team1Players.map { player ->
            val party = Cobblemon.storage.getParty(player)
            val pokemon = party.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                disqualifyParticipant(match.participant1!!, "Pas de Pokemon en etat de combattre")
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }

        val team2Actors = team2Players.map { player ->
            val party = Cobblemon.storage.getParty(player)
            val pokemon = party.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                disqualifyParticipant(match.participant2!!, "Pas de Pokemon en etat de combattre")
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }

        // Both teams need exactly two online players with at least one unfainted Pokemon each.
        // Offline teammates were already dropped in startBattle, so a team with one player online
        // loses the match here by walkover.
        if (team1Actors.size != 2 || team2Actors.size != 2) {
            disqualifyParticipant((if (team1Actors.size != 2) match.participant1 else match.participant2)!!, "Deconnecte")
            return
        }

        // Each side holds two actors, one per team member, in the order the members are listed in
        // the entry.
        val side1 = BattleSide(team1Actors[0], team1Actors[1])
        val side2 = BattleSide(team2Actors[0], team2Actors[1])

        // Use multi battle format
        val format = BattleFormat.GEN_9_MULTI
        val originalRuleSet = format.ruleSet
        format.ruleSet = format.ruleSet + "Bag Clause"

        try {
            val result = BattleRegistry.startBattle(format, side1, side2, false)
            result.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 2v2 tournament: ${error.errors.joinToString()}")
                handleMatchError(match)
            }
            result.ifSuccessful { battle ->
                PokemonLeagueMod.LOGGER.info("Tournament 2v2 battle started: ${battle.battleId}")
            }
        } finally {
            // Same restoring rule as the singles start: the multi format's rules are put back even
            // if starting throws.
            format.ruleSet = originalRuleSet
        }
    }

    private fun handleMatchError(match: TournamentMatch) {
        val tournament = activeTournament ?: return
        // Only a battle that fails to start ends here; a side that cannot play loses by walkover
        // instead. COMPLETED makes matchCountdown and handleBattleResult ignore this match. Cleanup
        // below mirrors completeMatch without advanceWinner.
        match.state = MatchState.COMPLETED // Mark as done to prevent retries

        // Clean up
        match.arenaId?.let {
            arenaToMatch.remove(it)
            cleanupArenaBossBars(it)
        }
        match.participant1?.getUUIDs()?.forEach { playerToMatch.remove(it) }
        match.participant2?.getUUIDs()?.forEach { playerToMatch.remove(it) }
        tournament.activeMatches.remove(match.matchId)

        // Return players to spectator area
        match.participant1?.let { teleportToSpectatorArea(it) }
        match.participant2?.let { teleportToSpectatorArea(it) }

        // Unlike completeMatch, this schedules the next matches at once rather than after two
        // seconds.
        scheduleNextMatches()
    }

    // =====================================================
    // BATTLE HANDLING
    // =====================================================

    fun handleBattleResult(winnerIds: List<UUID>, loserIds: List<UUID>) {
        // A battle involving no player in playerToMatch returns here, so this can be called for
        // any battle. Winners are searched first, then losers.
        val matchId = winnerIds.firstNotNullOfOrNull { playerToMatch[it] }
            ?: loserIds.firstNotNullOfOrNull { playerToMatch[it] }
            ?: return

        val tournament = activeTournament ?: return
        val match = tournament.activeMatches[matchId] ?: return

        // Results for a match in COUNTDOWN, BETWEEN_GAMES or RECONNECTING are dropped, so only a
        // running battle can score.
        if (match.state != MatchState.IN_BATTLE) return

        // Determine winner/loser participants
        val winnerParticipant = if (winnerIds.any { it in (match.participant1?.getUUIDs() ?: emptyList()) }) {
            // The winning side is participant1 only if some winner id belongs to it. Otherwise
            // participant2 is taken, which also happens when winnerIds is empty.
            match.participant1
        } else {
            match.participant2
        }
        val loserParticipant = if (winnerParticipant == match.participant1) {
            match.participant2
        } else {
            match.participant1
        }

        // Record win for this game
        if (winnerParticipant == match.participant1) {
            // One game point per call. isSeriesOver decides from these counters whether the series
            // is finished.
            match.participant1Wins++
        } else {
            match.participant2Wins++
        }

        // Recall Pokemon
        match.getAllPlayerIds().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                recallAllPokemon(player)
            }
        }

        // Announce game winner
        match.getAllPlayerIds().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(class_2561.method_43470("${winnerParticipant?.displayName} remporte le match!")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) })
                player.method_43496(class_2561.method_43470("Score: ${match.scoreString}")
                    .method_27694 { it.method_36139(0xFFFF55) })
            }
        }

        // Check if series is over
        if (match.isSeriesOver) {
            completeMatch(match, winnerParticipant!!, loserParticipant!!)
        } else {
            // More games to play in this series
            match.currentGame++
            match.state = MatchState.BETWEEN_GAMES

            // Wait and start next game
            match.getAllPlayerIds().forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.let { player ->
                    player.method_43496(class_2561.method_43470("Prochain match dans ${config.betweenMatchesDelaySeconds} secondes...")
                        .method_27694 { it.method_36139(0xAAAAAA) })
                    // Heal for next game
                    Cobblemon.storage.getParty(player).heal()
                }
            }

            // The next game waits betweenMatchesDelaySeconds. The containsKey check stops a
            // restart if the match was closed meanwhile, for example by a forfeit or a
            // disqualification.
            afterOnServer(seconds = config.betweenMatchesDelaySeconds.toFloat()) {
                if (tournament.activeMatches.containsKey(match.matchId)) {
                    startMatchCountdown(match)
                }
            }
        }
    }

    /**
     * Closes a match in this order: record the result, free the arena, bars and mappings, advance
     * the bracket, announce, move everyone out of the arena, heal, and check for new matches two
     * seconds later. Callers are the series end, forfeits, disqualifications and walkovers in
     * startMatch.
     */
    private fun completeMatch(match: TournamentMatch, winner: TournamentParticipant, loser: TournamentParticipant) {
        val tournament = activeTournament ?: return
        val bracket = tournament.bracket ?: return

        match.winner = winner
        match.loser = loser
        // A pending countdown or between-games callback for this match then does nothing, because
        // of this state or because the match has left activeMatches.
        match.state = MatchState.COMPLETED

        // Free up arena
        match.arenaId?.let {
            arenaToMatch.remove(it)
            cleanupArenaBossBars(it)
        }
        match.participant1?.getUUIDs()?.forEach { playerToMatch.remove(it) }
        match.participant2?.getUUIDs()?.forEach { playerToMatch.remove(it) }
        tournament.activeMatches.remove(match.matchId)

        // Advance winner in bracket
        bracket.advanceWinner(match)

        // Broadcast result
        val result = class_2561.method_43470("[TOURNOI] ${winner.displayName} bat ${loser.displayName}! (${match.scoreString})")
            .method_27694 { it.method_36139(0xFFD700) }
        broadcastToServer(result)

        // Check if loser is eliminated
        if (loser.isEliminated) {
            // Both branches send the loser to the spectator area; only the elimination
            // announcement differs.
            val eliminated = class_2561.method_43470("[TOURNOI] ${loser.displayName} est elimine!")
                .method_27694 { it.method_36139(0xFF5555) }
            broadcastToServer(eliminated)
            // Teleport eliminated player to spectator area
            teleportToSpectatorArea(loser)
        } else {
            // Teleport loser to spectator/waiting area
            teleportToSpectatorArea(loser)
        }

        // Teleport winner to spectator/waiting area
        teleportToSpectatorArea(winner)

        // Heal all players of the match
        match.getAllPlayerIds().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                Cobblemon.storage.getParty(player).heal()
            }
        }

        // Schedule next matches check
        afterOnServer(2.0f) {
            // Runs after the teleports and healing. scheduleNextMatches may then start new matches
            // or finalize the tournament.
            scheduleNextMatches()
        }
    }

    /**
     * No state check is made, so a forfeit closes the match in any state while it is in
     * activeMatches, including countdown and between games. A player not found in participant1 is
     * taken as part of participant2.
     */
    fun handlePlayerForfeit(playerId: UUID) {
        val matchId = playerToMatch[playerId] ?: return
        val tournament = activeTournament ?: return
        val match = tournament.activeMatches[matchId] ?: return

        val forfeitingParticipant = if (playerId in (match.participant1?.getUUIDs() ?: emptyList())) {
            match.participant1
        } else {
            match.participant2
        }
        val winnerParticipant = if (forfeitingParticipant == match.participant1) {
            match.participant2
        } else {
            match.participant1
        }

        val announcement = class_2561.method_43470("[TOURNOI] ${forfeitingParticipant?.displayName} abandonne!")
            .method_27694 { it.method_36139(0xFF5555) }
        broadcastToServer(announcement)

        completeMatch(match, winnerParticipant!!, forfeitingParticipant!!)
    }

    // =====================================================
    // TOURNAMENT COMPLETION
    // =====================================================

    private fun finalizeTournament() {
        // Runs once the bracket reports completion. It records placements and profile stats, moves
        // participants to the end zone and the top three to the podium, announces and schedules
        // endCeremony. Rewards and inventory restoration wait until then.
        val tournament = activeTournament ?: return
        val bracket = tournament.bracket ?: return

        // Any of the three places may be null, and each later step skips a null place.
        val (first, second, third) = bracket.getPlacements()
        tournament.firstPlace = first
        tournament.secondPlace = second
        tournament.thirdPlace = third

        // Record placements
        first?.finalPlacement = 1
        second?.finalPlacement = 2
        third?.finalPlacement = 3

        // CEREMONY is one of the two states in which a reconnecting participant is sent to the
        // waiting room.
        tournament.state = TournamentState.CEREMONY
        tournament.endedAt = System.currentTimeMillis()

        // Update tournament stats for all participants (no win/loss info, just participation)
        tournament.participants.forEach { participant ->
            participant.getUUIDs().forEach { playerId ->
                val playerName = server?.method_3760()?.method_14602(playerId)?.method_5477()?.string ?: participant.displayName
                // Every member of every entry is counted, online or not. An offline member is
                // recorded under the entry's display name, which in doubles is the joined team
                // name.
                PlayerProfileManager.recordTournamentParticipation(playerId, playerName)
            }
        }

        // Update tournament victory stats for 1st place
        first?.getUUIDs()?.forEach { playerId ->
            val playerName = server?.method_3760()?.method_14602(playerId)?.method_5477()?.string ?: first.displayName
            PlayerProfileManager.recordTournamentVictory(playerId, playerName)
        }

        // Update podium stats for 2nd and 3rd place
        second?.getUUIDs()?.forEach { playerId ->
            val playerName = server?.method_3760()?.method_14602(playerId)?.method_5477()?.string ?: second.displayName
            PlayerProfileManager.recordTournamentPodium(playerId, playerName)
        }
        third?.getUUIDs()?.forEach { playerId ->
            val playerName = server?.method_3760()?.method_14602(playerId)?.method_5477()?.string ?: third.displayName
            PlayerProfileManager.recordTournamentPodium(playerId, playerName)
        }

        // Teleport all participants to end zone
        tournament.participants.forEach { participant ->
            participant.getUUIDs().forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.let { player ->
                    teleportToPosition(player, config.endZonePosition)
                }
            }
        }

        // Teleport winners to podium positions
        first?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, config.podiumFirst)
            }
        }
        // Runs after the end-zone pass, like first place above, so placed members end on their
        // podium spot rather than in the end zone.
        second?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, config.podiumSecond)
            }
        }
        third?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, config.podiumThird)
            }
        }

        // Announce results
        val podiumHeader = class_2561.method_43470("=== RESULTATS DU TOURNOI ${tournament.name} ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        broadcastToServer(podiumHeader)

        first?.let {
            val firstMsg = class_2561.method_43470("1er: ${it.displayName}")
                .method_27694 { style -> style.method_36139(0xFFD700) }
            broadcastToServer(firstMsg)
        }
        second?.let {
            val secondMsg = class_2561.method_43470("2eme: ${it.displayName}")
                .method_27694 { style -> style.method_36139(0xC0C0C0) }
            broadcastToServer(secondMsg)
        }
        third?.let {
            val thirdMsg = class_2561.method_43470("3eme: ${it.displayName}")
                .method_27694 { style -> style.method_36139(0xCD7F32) }
            broadcastToServer(thirdMsg)
        }

        // Schedule tournament end after ceremony duration
        afterOnServer(seconds = config.endCeremonyDurationSeconds.toFloat()) {
            // endCeremony runs after endCeremonyDurationSeconds, and only if a session is still
            // set at that moment.
            endCeremony()
        }

        PokemonLeagueMod.LOGGER.info("Tournament '${tournament.name}' finalized. Winner: ${first?.displayName}")
    }

    /**
     * Pays every online member the participation reward, then the placement reward with that
     * entry's win count. The top three also get the configured item rewards and any
     * runtimeRewards. Offline members get nothing.
     */
    private fun distributeRewards(tournament: TournamentSession) {
        // Money: the participation reward, then the placement reward with its bonus per match won
        val matches = tournament.bracket?.getAllMatches() ?: emptyList()
        // Wins counts bracket matches this entry won; matches recorded without a loser are not
        // counted. An unplaced entry passes placement 0. Example: an entry that won three matches
        // and placed second calls giveTournamentReward with 2 and 3.
        tournament.participants.forEach { participant ->
            val wins = matches.count { it.winner == participant && it.loser != null }
            participant.getUUIDs().mapNotNull { server?.method_3760()?.method_14602(it) }.forEach { player ->
                EconomyManager.giveTournamentParticipationReward(player)
                EconomyManager.giveTournamentReward(player, participant.finalPlacement ?: 0, wins)
            }
        }

        // Give rewards to 1st place
        tournament.firstPlace?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                giveRewards(player, tournament.rewards.firstPlace, tournament.mode)
                tournament.runtimeRewards?.firstPlace?.forEach { player.method_31548().method_7394(it.method_7972()) }
            }
        }

        // Give rewards to 2nd place
        tournament.secondPlace?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                giveRewards(player, tournament.rewards.secondPlace, tournament.mode)
                tournament.runtimeRewards?.secondPlace?.forEach { player.method_31548().method_7394(it.method_7972()) }
            }
        }

        // Give rewards to 3rd place
        tournament.thirdPlace?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                giveRewards(player, tournament.rewards.thirdPlace, tournament.mode)
                tournament.runtimeRewards?.thirdPlace?.forEach { player.method_31548().method_7394(it.method_7972()) }
            }
        }
    }

    /**
     * Each reward is parsed and given separately. An id that does not parse is skipped without a
     * message. An exception is logged for that item only, so the remaining rewards are still
     * given.
     */
    private fun giveRewards(player: class_3222, rewards: List<TournamentRewardItem>, mode: TournamentMode) {
        rewards.forEach { reward ->
            try {
                // Parse item ID
                val itemLocation = class_2960.method_12829(reward.itemId)
                if (itemLocation != null) {
                    val item = class_7923.field_41178.method_10223(itemLocation)
                    val stack = class_1799(item, reward.count)
                    player.method_31548().method_7394(stack)
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to give reward ${reward.itemId} to ${player.method_5477().string}", e)
            }
        }
    }

    /**
     * Runs after the ceremony delay. Spectators and boss bars are ended first. Each participant is
     * then sent back, has saturation removed and their inventory restored. Rewards are paid after
     * that, and finally the session and maps are cleared.
     */
    private fun endCeremony() {
        val tournament = activeTournament ?: return
        // FINISHED is only visible during this call, since the session is cleared at its end.
        tournament.state = TournamentState.FINISHED

        // End all spectators
        endAllTournamentSpectators()

        // Cleanup boss bars
        cleanupAllBossBars()

        // Teleport all participants back to original locations
        tournament.participants.forEach { participant ->
            teleportParticipantBack(participant)

            // Restore inventory
            participant.getUUIDs().forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.let { player ->
                    removeSaturation(player)
                    InventoryManager.restoreInventory(player)
                }
                // Removed for offline members too, so they no longer count as being in the
                // tournament.
                playerToTournament.remove(playerId)
            }
        }

        // Distribute rewards (once the inventories are back, as a locked inventory drops its items)
        distributeRewards(tournament)

        val goodbye = class_2561.method_43470("Le tournoi ${tournament.name} est termine! Merci a tous les participants!")
            .method_27694 { it.method_36139(0x55FF55) }
        broadcastToServer(goodbye)

        // Clear tournament
        activeTournament = null
        // Both match maps are emptied with the session, so later lookups cannot find a match from
        // this tournament.
        playerToMatch.clear()
        arenaToMatch.clear()

        PokemonLeagueMod.LOGGER.info("Tournament ended and cleaned up")
    }

    // =====================================================
    // TOURNAMENT CANCELLATION
    // =====================================================

    fun endTournament(cancelled: Boolean = false) {
        // Works from any state. When cancelled, it broadcasts a cancellation. In every case it
        // ends spectators and bars, undoes preparation where it happened, and clears the session,
        // flags and maps.
        val tournament = activeTournament ?: return
        // True from STARTING on, including the part of the countdown before the 30-second mark,
        // when nothing has been saved yet.
        val wasPreparationDone = tournament.state != TournamentState.REGISTRATION && tournament.state != TournamentState.CREATED

        if (cancelled) {
            val cancel = class_2561.method_43470("Le tournoi ${tournament.name} a ete annule!")
                .method_27694 { it.method_36139(0xFF5555) }
            broadcastToServer(cancel)
        }

        // End all spectators
        endAllTournamentSpectators()

        // Cleanup boss bars
        cleanupAllBossBars()

        // Only teleport back and restore inventory if preparation was done (STARTING or later), and
        // only teleport those whose inventory was saved
        if (wasPreparationDone) {
            // In doubles, one member with a saved inventory is enough to send the whole team back.
            tournament.participants.forEach { participant ->
                if (participant.getUUIDs().any { InventoryManager.hasSavedInventory(it) }) teleportParticipantBack(participant)
                participant.getUUIDs().forEach { playerId ->
                    server?.method_3760()?.method_14602(playerId)?.let { player ->
                        removeSaturation(player)
                        InventoryManager.restoreInventory(player)
                    }
                    playerToTournament.remove(playerId)
                }
            }
        } else {
            // Just remove from mapping, no teleport needed
            tournament.participants.forEach { participant ->
                participant.getUUIDs().forEach { playerId ->
                    playerToTournament.remove(playerId)
                }
            }
        }

        activeTournament = null
        // Clearing both flags ends the registration and boss bar loops on their next run.
        broadcastTaskRunning = false
        bossBarTaskRunning = false
        playerToMatch.clear()
        arenaToMatch.clear()

        PokemonLeagueMod.LOGGER.info("Tournament ${if (cancelled) "cancelled" else "ended"}")
    }

    // =====================================================
    // DISQUALIFICATION
    // =====================================================

    private fun disqualifyParticipant(participant: TournamentParticipant, reason: String) {
        // Works only once a bracket exists, so before the start it returns without marking the
        // entry.
        val tournament = activeTournament ?: return
        val bracket = tournament.bracket ?: return

        // The entry is marked before its match is closed, so completeMatch sees the loser as
        // eliminated and announces the elimination.
        participant.isEliminated = true
        participant.losses = 2 // Force elimination

        val announcement = class_2561.method_43470("[TOURNOI] ${participant.displayName} disqualifie: $reason")
            .method_27694 { it.method_36139(0xFF5555) }
        broadcastToServer(announcement)

        // If in a match, forfeit
        val matchId = participant.getUUIDs().firstNotNullOfOrNull { playerToMatch[it] }
        // Only a match still in activeMatches is closed. An entry with no current match is just
        // marked and moved, and startMatch later hands its next match to the opponent.
        if (matchId != null) {
            val match = tournament.activeMatches[matchId]
            if (match != null) {
                val otherParticipant = if (match.participant1 == participant) match.participant2 else match.participant1
                if (otherParticipant != null) {
                    // The battle under way ends with the match, so the winner is free for the next
                    match.getAllPlayerIds().firstNotNullOfOrNull { BattleRegistry.getBattleByParticipatingPlayerId(it) }?.end()
                    completeMatch(match, otherParticipant, participant)
                }
            }
        }

        // Teleport to spectator area
        teleportToSpectatorArea(participant)
    }

    // =====================================================
    // DISCONNECTION HANDLING
    // =====================================================

    fun handlePlayerDisconnect(player: class_3222) {
        // Only a member in a running battle gets a grace period. A disconnect at any other time is
        // left to later checks, such as the online check in startBattle.
        val tournament = activeTournament ?: return
        val matchId = playerToMatch[player.method_5667()] ?: return
        val match = tournament.activeMatches[matchId] ?: return

        if (match.state != MatchState.IN_BATTLE) return

        match.state = MatchState.RECONNECTING
        match.disconnectedPlayerId = player.method_5667()
        val disconnectTime = System.currentTimeMillis()
        // The timestamp also serves as a token for the timeout callback below.
        match.disconnectTime = disconnectTime

        // Notify other players
        match.getAllPlayerIds().filter { it != player.method_5667() }.forEach { otherId ->
            server?.method_3760()?.method_14602(otherId)?.let { other ->
                other.method_43496(class_2561.method_43470("${player.method_5477().string} deconnecte! ${config.reconnectionTimeoutSeconds}s pour se reconnecter...")
                    .method_27694 { it.method_36139(0xFFFF55) })
            }
        }

        // Schedule disconnection timeout; a reconnect and a new disconnect leave this one stale
        afterOnServer(seconds = config.reconnectionTimeoutSeconds.toFloat()) {
            if (match.disconnectTime == disconnectTime) checkReconnectionTimeout(match)
        }
    }

    /**
     * Makes two separate checks. A player whose battle is waiting on them resumes it and is sent
     * back to their spawn. Any participant not in a match is sent to the waiting room while play
     * or the ceremony is under way.
     */
    fun handlePlayerReconnect(player: class_3222) {
        val tournament = activeTournament ?: return
        val matchId = playerToMatch[player.method_5667()]

        if (matchId != null) {
            val match = tournament.activeMatches[matchId]
            // Only the player who disconnected can resume. Another member of the same match
            // reconnecting does not clear RECONNECTING.
            if (match != null && match.state == MatchState.RECONNECTING && match.disconnectedPlayerId == player.method_5667()) {
                // Cancel disconnect timeout - player reconnected in time!
                match.state = MatchState.IN_BATTLE
                match.disconnectedPlayerId = null
                match.disconnectTime = null

                // Teleport back to arena
                val arenaId = match.arenaId
                if (arenaId != null) {
                    val arena = config.getArena(arenaId)
                    if (arena != null) {
                        // The spawn is picked by side: a player not in participant1 goes to
                        // player2Spawn.
                        val isP1 = player.method_5667() in (match.participant1?.getUUIDs() ?: emptyList())
                        teleportToPosition(player, if (isP1) arena.player1Spawn else arena.player2Spawn)
                    }
                }

                // Notify match players
                match.getAllPlayerIds().forEach { otherId ->
                    server?.method_3760()?.method_14602(otherId)?.let { other ->
                        other.method_43496(class_2561.method_43470("${player.method_5477().string} reconnecte!")
                            .method_27694 { it.method_36139(0x55FF55) })
                    }
                }
            }
        }

        // Participants not currently in a match go back to the waiting room
        if (isPlayerInTournament(player.method_5667()) && !isPlayerInMatch(player.method_5667())) {
            // Only during IN_PROGRESS and CEREMONY; during the countdown the player is left where
            // they are.
            val tournamentState = activeTournament?.state
            if (tournamentState == TournamentState.IN_PROGRESS || tournamentState == TournamentState.CEREMONY) {
                teleportToPosition(player, config.waitingRoomPosition)
            }
        }
    }

    /**
     * Reached only from a timeout callback whose timestamp still matches. It does nothing if the
     * match has already left RECONNECTING.
     */
    private fun checkReconnectionTimeout(match: TournamentMatch) {
        if (match.state != MatchState.RECONNECTING) return

        // Find which participant disconnected
        val disconnectedId = match.disconnectedPlayerId ?: return
        val disconnectedParticipant = if (disconnectedId in (match.participant1?.getUUIDs() ?: emptyList())) {
            match.participant1
        } else {
            match.participant2
        }

        if (disconnectedParticipant != null) {
            disqualifyParticipant(disconnectedParticipant, "Deconnexion trop longue")
        }
    }

    // =====================================================
    // UTILITY METHODS
    // =====================================================

    fun isPlayerInTournament(playerId: UUID): Boolean = playerToTournament.containsKey(playerId)

    fun isPlayerInMatch(playerId: UUID): Boolean = playerToMatch.containsKey(playerId)

    /**
     * Refuses anyone already registered, or in a duel, gym, league, ranked session or ranked
     * queue. The checks stop at the first busy one.
     */
    fun canPlayerJoinTournament(player: class_3222): Boolean {
        if (isPlayerInTournament(player.method_5667())) return false
        if (DuelManager.isPlayerInDuel(player.method_5667())) return false
        if (GymManager.isPlayerActive(player.method_5667())) return false
        if (LeagueManager.isPlayerActive(player.method_5667())) return false
        if (RankedManager.isPlayerInSession(player.method_5667()) || RankedQueue.isInQueue(player.method_5667())) return false
        return true
    }

    // =====================================================
    // TELEPORTATION
    // =====================================================

    private fun teleportToPosition(player: class_3222, position: Position) {
        // The target world is the server world whose key matches the parsed position.world. If
        // none matches, the level taken from the player is used. Any exception is logged and the
        // player stays put.
        try {
            val worldKey = class_2960.method_12829(position.world)
            val level = server?.method_29435()?.find {
                it.method_29177() == worldKey
            }?.let { server?.method_3847(it) } ?: player.method_51469()

            player.method_14251(level, position.x, position.y, position.z, position.yaw, position.pitch)
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to teleport ${player.method_5477().string}", e)
        }
    }

    /**
     * Each online member is sent to their saved position; offline members are skipped. In doubles
     * the position comes from memberEntries.
     */
    private fun teleportParticipantBack(participant: TournamentParticipant) {
        participant.getUUIDs().forEach { playerId ->
            // A 2v2 team member goes back to the spot of their own entry
            val spot = activeTournament?.memberEntries?.get(playerId) ?: participant
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                try {
                    val worldKey = class_2960.method_12829(spot.originalWorld)
                    val level = server?.method_29435()?.find {
                        it.method_29177() == worldKey
                    }?.let { server?.method_3847(it) } ?: player.method_51469()

                    player.method_14251(level, spot.originalX, spot.originalY, spot.originalZ, spot.originalYaw, spot.originalPitch)
                } catch (e: Exception) {
                    PokemonLeagueMod.LOGGER.error("Failed to teleport back ${player.method_5477().string}", e)
                }
            }
        }
    }

    private fun teleportToSpectatorArea(participant: TournamentParticipant) {
        participant.getUUIDs().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                teleportToPosition(player, config.spectatorAreaPosition)
            }
        }
    }

    // =====================================================
    // POKEMON MANAGEMENT
    // =====================================================

    private fun recallAllPokemon(player: class_3222) {
        // Each party member is recalled, with a plain recall when there is no entity or the
        // animated recall gives back null. A failure is logged and stops the rest of the party
        // from being recalled.
        try {
            val party = Cobblemon.storage.getParty(player)
            party.forEach { pokemon ->
                val entity = pokemon.entity
                if (entity == null || entity.recallWithAnimation() == null) {
                    pokemon.recall()
                }
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to recall Pokemon for ${player.method_5477().string}", e)
        }
    }

    /**
     * Failures are logged rather than thrown, so startBattle carries on with the other players.
     */
    private fun healPlayerParty(player: class_3222) {
        try {
            val party = Cobblemon.storage.getParty(player)
            party.heal()
            PokemonLeagueMod.LOGGER.info("Healed party for ${player.method_5477().string}")
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to heal party for ${player.method_5477().string}", e)
        }
    }

    // =====================================================
    // BROADCASTING
    // =====================================================

    private fun broadcastToServer(message: class_2561) {
        // Sends to every online player; with no server, nothing is sent.
        server?.method_3760()?.method_14571()?.forEach { player ->
            player.method_43496(message)
        }
    }

    // =====================================================
    // SATURATION EFFECT
    // =====================================================

    private fun applySaturation(player: class_3222) {
        // Undone by removeSaturation in unregisterPlayer, endCeremony, endTournament and
        // removeTournamentSpectator. The two hunger values set below are not reverted there.
        player.method_6092(class_1293(class_1294.field_5922, 7200000, 255, false, false, false))
        player.method_7344().method_7580(20)
        player.method_7344().method_7581(20f)
    }

    private fun removeSaturation(player: class_3222) {
        player.method_6016(class_1294.field_5922)
    }

    // =====================================================
    // SPECTATOR SYSTEM
    // =====================================================

    /**
     * Add a player as a spectator during the tournament (1-4 arenas)
     */
    fun addTournamentSpectator(player: class_3222, arenaId: String? = null): Boolean {
        // Allowed for anyone not still competing, including eliminated participants. It saves the
        // current game mode, switches to spectator, and places the player over the chosen or first
        // active arena, or in the spectator area when no match is running.
        val tournament = activeTournament ?: run {
            player.method_43496(class_2561.method_43470("Aucun tournoi en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // A participant still in the tournament cannot spectate, as in the menu
        if (isPlayerInTournament(player.method_5667()) && !isPlayerEliminated(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous etes en combat!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Save original game mode
        tournamentSpectators[player.method_5667()] = player.field_13974.method_14257()

        // Set to spectator mode
        player.method_7336(class_1934.field_9219)
        applySaturation(player)

        // Default to first active arena if not specified
        val targetArena = arenaId ?: getFirstActiveArena()

        if (targetArena != null) {
            spectatorArenaChoice[player.method_5667()] = targetArena
            teleportSpectatorToArena(player, targetArena)
        } else {
            // No active arenas, go to spectator area
            teleportToPosition(player, config.spectatorAreaPosition)
        }

        // Add to boss bars if watching an arena
        if (targetArena != null) {
            // When the arena has no bars yet, nothing is added. createBossBarsForMatch later adds
            // the spectators whose choice matches that arena.
            addSpectatorToBossBars(player, targetArena)
        }

        player.method_43496(class_2561.method_43470("Mode spectateur active! Utilisez /tournois spectate <1-4> pour changer d'arene.")
            .method_27694 { it.method_36139(0x55FFFF) })

        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} started spectating tournament")
        return true
    }

    /**
     * Switch spectator to a different arena (1-4)
     */
    fun switchSpectatorArena(player: class_3222, arenaNumber: Int): Boolean {
        if (!tournamentSpectators.containsKey(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas en mode spectateur!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // The number becomes an arena id by prefix, so 3 gives "arena_3". A number with no such
        // arena in config is refused before anything changes.
        val arenaId = "arena_$arenaNumber"
        val arena = config.getArena(arenaId)
        if (arena == null) {
            player.method_43496(class_2561.method_43470("Arene $arenaNumber n'existe pas!")
                .method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        // Remove from old arena boss bars
        val oldArena = spectatorArenaChoice[player.method_5667()]
        if (oldArena != null) {
            removeSpectatorFromBossBars(player, oldArena)
        }

        // Set new arena
        spectatorArenaChoice[player.method_5667()] = arenaId
        teleportSpectatorToArena(player, arenaId)

        // Add to new arena boss bars
        addSpectatorToBossBars(player, arenaId)

        // The arena is switched even when no match is running there, in which case the message
        // reports an empty arena.
        val matchId = arenaToMatch[arenaId]
        val tournament = activeTournament
        if (matchId != null && tournament != null) {
            val match = tournament.activeMatches[matchId]
            if (match != null) {
                player.method_43496(class_2561.method_43470("Arene $arenaNumber: ${match.getMatchDisplayName()}")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
            }
        } else {
            player.method_43496(class_2561.method_43470("Arene $arenaNumber: Aucun combat en cours")
                .method_27694 { it.method_36139(0xAAAAAA) })
        }

        return true
    }

    /**
     * Remove a player from spectator mode
     */
    fun removeTournamentSpectator(player: class_3222) {
        // Does nothing for a player who is not spectating. Otherwise it removes both entries and
        // restores the saved mode.
        val originalMode = tournamentSpectators.remove(player.method_5667()) ?: return
        val arenaId = spectatorArenaChoice.remove(player.method_5667())

        // Remove from boss bars
        if (arenaId != null) {
            removeSpectatorFromBossBars(player, arenaId)
        }

        // Restore original game mode
        player.method_7336(originalMode)
        removeSaturation(player)

        player.method_43496(class_2561.method_43470("Mode spectateur desactive.")
            .method_27694 { it.method_36139(0xFFFF55) })

        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} stopped spectating tournament")
    }

    /**
     * Remove all tournament spectators (called when tournament ends)
     */
    private fun endAllTournamentSpectators() {
        // The keys are copied first because removeTournamentSpectator removes entries while this
        // loops. Offline spectators are not restored, only dropped by the clears below.
        val spectatorsToRemove = tournamentSpectators.keys.toList()
        spectatorsToRemove.forEach { spectatorId ->
            server?.method_3760()?.method_14602(spectatorId)?.let { player ->
                removeTournamentSpectator(player)
            }
        }
        tournamentSpectators.clear()
        spectatorArenaChoice.clear()
    }

    /**
     * Check if a player is a tournament spectator
     */
    fun isTournamentSpectator(playerId: UUID): Boolean {
        return tournamentSpectators.containsKey(playerId)
    }

    /**
     * Check if a player is eliminated but still in tournament
     */
    fun isPlayerEliminated(playerId: UUID): Boolean {
        // Returns false when there is no session or the player has no entry.
        val tournament = activeTournament ?: return false
        val participant = tournament.findParticipant(playerId) ?: return false
        return participant.isEliminated
    }

    /**
     * Get the first arena with an active match
     */
    private fun getFirstActiveArena(): String? {
        // Takes the first key of a concurrent map, so which active arena is picked does not follow
        // arena order.
        return arenaToMatch.keys.firstOrNull()
    }

    /**
     * Teleport a spectator to an arena
     */
    private fun teleportSpectatorToArena(player: class_3222, arenaId: String) {
        // Example: spawns at x 0 and 20, y 64 and 66, z 10 and 30 give the point (10, 76, 20), ten
        // blocks above the higher spawn. An unknown arena id leaves the player where they are.
        val arena = config.getArena(arenaId) ?: return

        // Teleport to a position between the two player spawns, higher up
        val midX = (arena.player1Spawn.x + arena.player2Spawn.x) / 2
        val midY = maxOf(arena.player1Spawn.y, arena.player2Spawn.y) + 10
        val midZ = (arena.player1Spawn.z + arena.player2Spawn.z) / 2

        val spectatorPos = Position(
            world = arena.player1Spawn.world,
            x = midX,
            y = midY,
            z = midZ,
            yaw = arena.player1Spawn.yaw,
            pitch = 30f // Look down
        )

        teleportToPosition(player, spectatorPos)
    }

    // =====================================================
    // BOSS BARS
    // =====================================================

    /**
     * Create boss bars for a match in an arena
     */
    fun createBossBarsForMatch(match: TournamentMatch, arenaId: String) {
        // Creates the two bars for an arena and shows both to spectators already watching it. Each
        // side sees only the other side's bar. It also makes sure the refresh loop is running.
        val p1Name = match.participant1?.displayName ?: "?"
        val p2Name = match.participant2?.displayName ?: "?"

        val bar1 = class_3213(
            class_2561.method_43470(p1Name)
                .method_27694 { it.method_36139(0x55FF55).method_10982(true) },
            class_1259.class_1260.field_5785,
            class_1259.class_1261.field_5796
        )
        val bar2 = class_3213(
            class_2561.method_43470(p2Name)
                .method_27694 { it.method_36139(0xFF5555).method_10982(true) },
            class_1259.class_1260.field_5784,
            class_1259.class_1261.field_5796
        )

        // Keyed by arena id, so spectator switches, refreshes and cleanup can find the bars.
        arenaBossBars[arenaId] = Pair(bar1, bar2)

        // Add current spectators watching this arena
        spectatorArenaChoice.forEach { (spectatorId, watchingArena) ->
            if (watchingArena == arenaId) {
                server?.method_3760()?.method_14602(spectatorId)?.let { spectator ->
                    bar1.method_14088(spectator)
                    bar2.method_14088(spectator)
                }
            }
        }

        // Add participants
        match.participant1?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                bar2.method_14088(player) // They see their opponent's bar
            }
        }
        match.participant2?.getUUIDs()?.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                bar1.method_14088(player) // They see their opponent's bar
            }
        }

        // Start boss bar update task if not running
        if (!bossBarTaskRunning) {
            // The flag is set before the loop starts, so a second match created before the first
            // refresh does not start another loop.
            bossBarTaskRunning = true
            startBossBarUpdateLoop()
        }
    }

    /**
     * Start the periodic update of boss bars from party HP
     */
    private fun startBossBarUpdateLoop() {
        afterOnServer(0.5f) {
            bossBarUpdateLoop()
        }
    }

    /**
     * Runs every half second while the flag is set and a session exists. Only bars of arenas whose
     * match is IN_BATTLE are refreshed; others keep their last values.
     */
    private fun bossBarUpdateLoop() {
        if (!bossBarTaskRunning) return

        val tournament = activeTournament ?: run {
            bossBarTaskRunning = false
            return
        }

        // Update all active arena boss bars
        arenaBossBars.forEach { (arenaId, bars) ->
            val matchId = arenaToMatch[arenaId] ?: return@forEach
            val match = tournament.activeMatches[matchId] ?: return@forEach

            if (match.state == MatchState.IN_BATTLE) {
                // Get HP percentage for participant 1
                match.participant1?.let { p1 ->
                    val p1HpInfo = getPartyHpInfo(p1)
                    bars.first.method_5408(p1HpInfo.first)
                    bars.first.method_5413(class_2561.method_43470("${p1.displayName} ${p1HpInfo.second}")
                        .method_27694 { it.method_36139(0x55FF55).method_10982(true) })
                }

                // Get HP percentage for participant 2
                match.participant2?.let { p2 ->
                    val p2HpInfo = getPartyHpInfo(p2)
                    bars.second.method_5408(p2HpInfo.first)
                    bars.second.method_5413(class_2561.method_43470("${p2.displayName} ${p2HpInfo.second}")
                        .method_27694 { it.method_36139(0xFF5555).method_10982(true) })
                }
            }
        }

        // Schedule next update
        afterOnServer(0.5f) {
            bossBarUpdateLoop()
        }
    }

    /**
     * Get party HP info: returns (percentage 0.0-1.0, fraction string "(X/Y)")
     */
    private fun getPartyHpInfo(participant: TournamentParticipant): Pair<Float, String> {
        // Sums maximum health, current health and alive party members over every online member of
        // the entry. Example: parties with maximum health 100 and 50 and current health 40 and 0
        // give 40 / 150, about 0.27, and "(1/2)".
        var totalHp = 0
        var currentHp = 0
        var aliveCount = 0
        var totalCount = 0

        participant.getUUIDs().forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                val party = Cobblemon.storage.getParty(player)
                party.forEach { pokemon ->
                    totalCount++
                    totalHp += pokemon.maxHealth
                    currentHp += pokemon.currentHealth
                    if (!pokemon.isFainted()) {
                        aliveCount++
                    }
                }
            }
        }

        // With no online member the total is zero, giving 0 and "(0/0)" instead of a division by
        // zero.
        val percentage = if (totalHp > 0) currentHp.toFloat() / totalHp else 0f
        val fraction = "($aliveCount/$totalCount)"

        return Pair(percentage, fraction)
    }

    /**
     * Add a spectator to arena boss bars
     */
    private fun addSpectatorToBossBars(player: class_3222, arenaId: String) {
        // Does nothing when the arena has no bars.
        arenaBossBars[arenaId]?.let { (bar1, bar2) ->
            bar1.method_14088(player)
            bar2.method_14088(player)
        }
    }

    /**
     * Remove a spectator from arena boss bars
     */
    private fun removeSpectatorFromBossBars(player: class_3222, arenaId: String) {
        arenaBossBars[arenaId]?.let { (bar1, bar2) ->
            bar1.method_14089(player)
            bar2.method_14089(player)
        }
    }

    /**
     * Cleanup boss bars when match ends
     */
    fun cleanupArenaBossBars(arenaId: String) {
        // Removing the entry from the map first means the refresh loop stops touching this arena
        // at once.
        arenaBossBars.remove(arenaId)?.let { (bar1, bar2) ->
            bar1.method_14094()
            bar2.method_14094()
        }
    }

    /**
     * Cleanup all boss bars (tournament end)
     */
    private fun cleanupAllBossBars() {
        // Also resets the loop flag, so the pending refresh ends itself.
        arenaBossBars.values.forEach { (bar1, bar2) ->
            bar1.method_14094()
            bar2.method_14094()
        }
        arenaBossBars.clear()
        bossBarTaskRunning = false
    }

    /**
     * Countdown before each game of a match
     */
    private fun matchCountdown(match: TournamentMatch, seconds: Int) {
        // Each call checks that the match is still in COUNTDOWN, so a match closed or moved on
        // meanwhile stops the chain. Example: with countdownSeconds at 5, players see 5 down to 1
        // once per second, and the battle starts on the call with 0.
        if (match.state != MatchState.COUNTDOWN) return

        if (seconds > 0) {
            match.getAllPlayerIds().forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.let { player ->
                    player.method_43496(
                        class_2561.method_43470("Combat dans $seconds...")
                            .method_27694 { it.method_36139(0xFFFF55).method_10982(true) }
                    )
                }
            }

            afterOnServer(1.0f) {
                matchCountdown(match, seconds - 1)
            }
        } else {
            startBattle(match)
        }
    }
}
