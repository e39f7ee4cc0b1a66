/*
 * Runs ranked and unranked matches from queue to result. A self-rescheduling server task pulls
 * matches from RankedQueue and turns each into a RankedSession in a free gym arena. Players'
 * inventories are saved, they are teleported in, and after a countdown in one-second steps a
 * Cobblemon battle starts with Bag Clause added to its rule set. Three concurrent maps tie a
 * session to its id, its players and its battle, and endSession is the only code that removes
 * entries from them, so every way a session ends (result, quit, disconnect, start failure,
 * shutdown) passes through it. Session state moves COUNTDOWN, IN_BATTLE, FINISHED, and each
 * handler reads it to decide whether to score, refund or only send players back.
 */
package com.evtator.pokemonleague.ranked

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
import com.evtator.pokemonleague.integration.FTBQuestsIntegration
import com.evtator.pokemonleague.inventory.InventoryManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.tournament.TournamentManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Main manager for Ranked system.
 * Handles session creation, battle start, and result processing.
 */
object RankedManager {
    
    /**
     * Null before initialize and after shutdown. Both loops test it to stop rescheduling, and
     * every online-player lookup goes through it, so lookups yield null whenever it is unset.
     */
    private var server: MinecraftServer? = null
    /**
     * Read by both loops on every pass, so initialize must set it before they start; reading an
     * unset lateinit property throws. reloadConfig replaces it in place.
     */
    lateinit var config: RankedConfig
        private set
    
    // Active ranked sessions
    private val sessionsById = ConcurrentHashMap<UUID, RankedSession>()
    
    // Reverse mapping: player -> session
    private val playerToSession = ConcurrentHashMap<UUID, UUID>()
    
    // Reverse mapping: battle -> session
    private val battleToSession = ConcurrentHashMap<UUID, UUID>()
    
    // Whether the queue loop keeps rescheduling itself
    private var isProcessingQueue = false
    
    /**
     * Initialize the Ranked manager.
     */
    fun initialize(server: MinecraftServer) {
        // Server and config are set before the loops start, because both loops return at once on a
        // null server and read config on their first pass.
        this.server = server
        this.config = RankedConfig.load()
        
        // Start queue processing
        startQueueProcessing()
        
        // Start season check timer
        startSeasonChecker()
        
        PokemonLeagueMod.LOGGER.info("RankedManager initialized - Season ${config.seasonData.currentSeason}")
    }
    
    /**
     * Shutdown the manager.
     */
    fun shutdown() {
        // Clearing the flag stops the queue loop at its next scheduled pass. The session keys are
        // copied to a list first because endSession removes entries from sessionsById while the
        // list is walked. Each session is ended as cancelled, which teleports its players back and
        // refunds fees.
        isProcessingQueue = false
        
        // End all active sessions (no rewards on shutdown)
        sessionsById.keys.toList().forEach { sessionId ->
            endSession(sessionId, cancelled = true)
        }
        
        // Clear queues
        RankedQueue.clearAllQueues()
        
        // Writes the in-memory config back, including the season data.
        RankedConfig.save(config)
        
        // Cleared last, because the cancelled endSession calls above still need it to find players
        // to teleport and message. Once it is null the season loop also stops on its next pass.
        server = null
        PokemonLeagueMod.LOGGER.info("RankedManager shutdown")
    }
    
    /**
     * Reload configuration.
     */
    fun reloadConfig() {
        // Both loops read config again on each pass, so a new queue interval takes effect at the
        // next scheduling. A countdown already running keeps the length it read at its start.
        config = RankedConfig.load()
        PokemonLeagueMod.LOGGER.info("RankedManager config reloaded")
    }
    
    /**
     * Start the queue processing loop.
     */
    private fun startQueueProcessing() {
        isProcessingQueue = true
        processQueueLoop()
    }
    
    /**
     * Process queue matches periodically.
     */
    private fun processQueueLoop() {
        // The loop ends for good once shutdown clears the flag or the server reference. Only
        // initialize starts it again.
        if (!isProcessingQueue || server == null) return
        
        // An exception skips the remaining matches of this pass, but it is logged and the loop
        // still reschedules below, so one bad match does not stop matchmaking.
        try {
            val matches = RankedQueue.processQueue(config)
            
            for (match in matches) {
                // Matches are handled one at a time, and each new session is registered before the
                // next call. isArenaAvailable therefore sees that arena as taken, and two matches
                // from the same pass never share an arena.
                createSessionFromMatch(match)
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Error processing ranked queue", e)
        }
        
        // Schedule next iteration
        afterOnServer(seconds = config.queueProcessInterval.toFloat()) {
            processQueueLoop()
        }
    }
    
    /**
     * Start the season checker.
     */
    private fun startSeasonChecker() {
        checkSeasonLoop()
    }
    
    /**
     * Check if season has ended.
     */
    private fun checkSeasonLoop() {
        // Same stop rule as the queue loop, but keyed only on server, so after shutdown it ends on
        // its next hourly pass.
        if (server == null) return
        
        // Checked once at initialize and then every 3600 seconds, so a reset can happen up to an
        // hour after the season actually ended.
        if (config.seasonData.hasSeasonEnded()) {
            performSeasonReset()
        }
        
        // Check every hour
        afterOnServer(seconds = 3600f) {
            checkSeasonLoop()
        }
    }
    
    /**
     * Perform season reset - distribute rewards and start new season.
     */
    fun performSeasonReset() {
        // Rewards are distributed first, while profiles still hold the ending season's ELO. ELO is
        // then reset and the season advanced.
        PokemonLeagueMod.LOGGER.info("Performing season reset...")
        
        // Distribute season rewards
        RankedRewards.distributeSeasonRewards()
        
        // Reset all players' ELO
        PlayerProfileManager.resetAllRankedElo()
        
        // Start new season
        config.seasonData.startNewSeason()
        // Saved right after the season advances, so the new season data survives a restart.
        RankedConfig.save(config)
        
        // Broadcast to all online players
        server?.method_3760()?.method_14571()?.forEach { player ->
            player.method_43496(
                class_2561.method_43470("=== NOUVELLE SAISON ${config.seasonData.currentSeason} ===")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
            )
            player.method_43496(
                class_2561.method_43470("Tous les ELO ont ete reinitialises a ${config.baseElo}!")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
        }
        
        PokemonLeagueMod.LOGGER.info("Season ${config.seasonData.currentSeason} started")
    }
    
    /**
     * Create a session from a match result.
     */
    private fun createSessionFromMatch(match: MatchResult) {
        // Find an available arena from GymConfig
        val availableArenas = GymManager.getGymConfig().gyms
            .map { it.gymId }
            .filter { isArenaAvailable(it) }
        
        // With no free arena, each side's own entry goes back to the queue as it was (a 2v2 team
        // with its partner), when all its players are online. Other entries are dropped.
        if (availableArenas.isEmpty()) {
            // No arena available - put players back in queue
            notifyMatchPlayers(match, "Aucune arene disponible! Vous restez en file d'attente.")
            // Only the first entry of each team is put back. In 2v2 that entry carries partnerId,
            // so the pair returns as one entry. If any player of that entry is offline, the entry
            // fails the all-online check and is dropped, while the other side can still be
            // requeued.
            listOf(match.team1.first(), match.team2.first()).forEach { entry ->
                if (listOfNotNull(entry.playerId, entry.partnerId).all { server?.method_3760()?.method_14602(it) != null }) {
                    RankedQueue.requeue(entry)
                }
            }
            // No session or map entry exists yet, so returning here leaves nothing to clean up.
            return
        }
        
        // Select random arena
        val arenaId = availableArenas.random()
        
        // Get player data
        val team1Players = match.team1.mapNotNull { entry ->
            val player = server?.method_3760()?.method_14602(entry.playerId)
            // The position captured here is where teleportPlayersBack later returns the player.
            // The elo stored is the queue entry's value, and updateElo later uses it as the
            // pre-match rating for rank-change messages.
            if (player != null) {
                RankedPlayer(
                    playerId = entry.playerId,
                    playerName = entry.playerName,
                    elo = entry.elo,
                    originalWorld = player.method_37908().method_27983().method_29177().toString(),
                    originalX = player.method_23317(),
                    originalY = player.method_23318(),
                    originalZ = player.method_23321(),
                    originalYaw = player.method_36454(),
                    originalPitch = player.method_36455()
                )
            } else null
        }
        
        val team2Players = match.team2.mapNotNull { entry ->
            val player = server?.method_3760()?.method_14602(entry.playerId)
            if (player != null) {
                RankedPlayer(
                    playerId = entry.playerId,
                    playerName = entry.playerName,
                    elo = entry.elo,
                    originalWorld = player.method_37908().method_27983().method_29177().toString(),
                    originalX = player.method_23317(),
                    originalY = player.method_23318(),
                    originalZ = player.method_23321(),
                    originalYaw = player.method_36454(),
                    originalPitch = player.method_36455()
                )
            } else null
        }
        
        // mapNotNull drops players who are no longer online, so a shorter list means someone left
        // between matching and now. The whole match is dropped, the entry fee is refunded to each
        // entry's playerId, and nobody is requeued.
        if (team1Players.size != match.team1.size || team2Players.size != match.team2.size) {
            // Some players disconnected
            notifyMatchPlayers(match, "Un joueur s'est deconnecte! Match annule.")
            RankedQueue.refundEntryFee(match.mode, (match.team1 + match.team2).map { it.playerId })
            return
        }
        
        // Create session
        val session = RankedSession(
            mode = match.mode,
            team1 = team1Players,
            team2 = team2Players,
            arenaId = arenaId
        )
        
        // Registering the session now makes its arena count as busy and makes isPlayerInSession
        // true for its players, before any teleport or countdown begins.
        sessionsById[session.sessionId] = session
        
        // Store player -> session mapping
        session.allPlayerIds.forEach { playerId ->
            playerToSession[playerId] = session.sessionId
        }
        
        val modeText = match.mode.displayName
        // Falls back to the raw arena id when the gym lookup finds nothing, so messages still name
        // the arena.
        val arenaName = GymManager.getGymConfig().getGym(arenaId)?.gymName ?: arenaId
        
        PokemonLeagueMod.LOGGER.info("Ranked session created: ${session.sessionId} ($modeText at $arenaName)")
        
        // Increment games started for each player
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            if (player != null) {
                // Counted at session creation, before any battle, so a match that is later
                // cancelled still counts as started. The returned total drives the quest check.
                val totalGames = PlayerProfileManager.recordRankedStarted(playerId, player.method_5477().string)
                FTBQuestsIntegration.checkAndCompleteRankedQuests(player, totalGames)
                PokemonLeagueMod.LOGGER.info("Player ${player.method_5477().string} has started $totalGames ranked matches total")
            }
        }
        
        // Notify players
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            player?.method_43496(
                class_2561.method_43470("Match trouve! $modeText")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            )
            player?.method_43496(
                class_2561.method_43470("Arene: $arenaName")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }
        
        // Teleport players
        teleportPlayersToArena(session)
        
        // Start countdown
        startCountdown(session)
    }
    
    /**
     * Check if an arena is available.
     */
    private fun isArenaAvailable(arenaId: String): Boolean {
        // Check if gym is occupied
        if (GymManager.isGymOccupied(arenaId)) return false
        
        // Check if duel arena is occupied
        if (DuelManager.isArenaOccupiedByDuel(arenaId)) return false
        
        // Check if another ranked session is using this arena
        if (sessionsById.values.any { it.arenaId == arenaId }) return false
        
        // An arena is free only when no gym run, duel or ranked session uses it. The ranked part
        // is the same test as isArenaOccupiedByRanked.
        return true
    }
    
    /**
     * Teleport all players to their arena positions.
     */
    private fun teleportPlayersToArena(session: RankedSession) {
        // If the arena has no gym config, nobody is teleported and no inventory is saved, but the
        // session and countdown still go ahead in createSessionFromMatch.
        val gymConfig = GymManager.getGymConfig().getGym(session.arenaId) ?: return
        
        // Team 1 at player spawn
        val team1Spawn = gymConfig.playerSpawnPosition
        session.team1.forEach { rankedPlayer ->
            val player = server?.method_3760()?.method_14602(rankedPlayer.playerId) ?: return@forEach
            // The inventory is saved and cleared before the teleport. teleportPlayersBack restores
            // it, so each end of a session has to reach that restore for players to get their
            // items back.
            InventoryManager.saveAndClearInventory(player)
            teleportToPosition(player, team1Spawn)
        }
        
        // Team 2 at NPC spawn
        val team2Spawn = gymConfig.npcSpawnPosition
        session.team2.forEach { rankedPlayer ->
            val player = server?.method_3760()?.method_14602(rankedPlayer.playerId) ?: return@forEach
            InventoryManager.saveAndClearInventory(player)
            teleportToPosition(player, team2Spawn)
        }
    }
    
    /**
     * Start the countdown before battle.
     */
    private fun startCountdown(session: RankedSession) {
        // COUNTDOWN marks the window in which a quit or disconnect refunds the others instead of
        // scoring.
        session.state = RankedSessionState.COUNTDOWN
        
        // Read once, so a config reload mid-countdown does not change this session's count.
        val countdownSeconds = config.countdownSeconds
        
        // Calls itself through one-second delays. For example, with 3 it shows 3, 2 and 1, then
        // starts the battle on the fourth call, about three seconds in. A value of 0 or less
        // starts the battle at once.
        fun countdown(seconds: Int) {
            if (seconds > 0) {
                // Stop if the session was ended meanwhile
                if (!sessionsById.containsKey(session.sessionId)) return
                
                session.allPlayerIds.forEach { playerId ->
                    val player = server?.method_3760()?.method_14602(playerId)
                    player?.method_43496(
                        class_2561.method_43470("Combat dans $seconds...")
                            .method_27694 { it.method_36139(0xFFFF55).method_10982(true) }
                    )
                }
                
                afterOnServer(seconds = 1f) {
                    countdown(seconds - 1)
                }
            } else {
                // The zero step skips the session check, and startBattle repeats that check
                // itself.
                startBattle(session)
            }
        }
        
        countdown(countdownSeconds)
    }
    
    /**
     * Start the actual battle.
     */
    private fun startBattle(session: RankedSession) {
        // Catches a session that was ended during the last countdown second.
        if (!sessionsById.containsKey(session.sessionId)) return
        
        // Set before the battle exists. Every start failure below calls endSession, so the session
        // never stays IN_BATTLE without a battle being started.
        session.state = RankedSessionState.IN_BATTLE
        
        val modeText = session.mode.displayName
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            player?.method_43496(
                class_2561.method_43470("=== COMBAT $modeText ===")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            )
            if (session.mode.isRanked) {
                player?.method_43496(
                    class_2561.method_43470("ELO en jeu!")
                        .method_27694 { it.method_36139(0xFFAA00) }
                )
            }
            player?.method_43496(
                class_2561.method_43470("Les items sont desactives dans ce mode!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
        }
        
        // Start the Pokemon battle
        val team1Players = session.team1.mapNotNull { server?.method_3760()?.method_14602(it.playerId) }
        val team2Players = session.team2.mapNotNull { server?.method_3760()?.method_14602(it.playerId) }
        
        // Only an empty team stops here. A 2v2 team that has lost one player passes this check and
        // is rejected by the size check in start2v2Battle.
        if (team1Players.isEmpty() || team2Players.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Not enough players to start ranked battle")
            endSession(session.sessionId, cancelled = true)
            return
        }
        
        // Any exception while building actors or starting the battle cancels the session, which
        // teleports players back and refunds fees.
        try {
            // Support both 1v1 and 2v2 battles
            if (session.mode.is2v2) {
                start2v2Battle(session, team1Players, team2Players)
            } else {
                // 1v1 battle
                start1v1Battle(session, team1Players[0], team2Players[0])
            }
            
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to start ranked battle", e)
            endSession(session.sessionId, cancelled = true)
        }
    }
    
    /**
     * Start a 1v1 ranked battle with Bag Clause.
     */
    private fun start1v1Battle(session: RankedSession, player1: class_3222, player2: class_3222) {
        val party1 = Cobblemon.storage.getParty(player1)
        val party2 = Cobblemon.storage.getParty(player2)
        
        // Fainted Pokémon are left out. A party with no healthy Pokémon cancels the match below.
        val pokemon1 = party1.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
        val pokemon2 = party2.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
        
        if (pokemon1.isEmpty() || pokemon2.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Players don't have valid Pokemon for ranked battle")
            endSession(session.sessionId, cancelled = true)
            return
        }
        
        val actor1 = PlayerBattleActor(player1.method_5667(), pokemon1)
        val actor2 = PlayerBattleActor(player2.method_5667(), pokemon2)

        val side1 = BattleSide(actor1)
        val side2 = BattleSide(actor2)

        // Create format with Bag Clause ruleset
        val format = BattleFormat.GEN_9_SINGLES
        // GEN_9_SINGLES is a single shared value. Its rule set is changed only around this
        // startBattle call and restored in the finally block, so the format is unchanged after
        // this method even if startBattle throws.
        val originalRuleSet = format.ruleSet
        format.ruleSet = originalRuleSet + "Bag Clause"
        
        PokemonLeagueMod.LOGGER.info("Starting 1v1 ranked with Bag Clause. RuleSet: ${format.ruleSet}")

        try {
            val result = BattleRegistry.startBattle(format, side1, side2, false)
            
            // On error the session is cancelled, with teleport back and refund. On success the
            // battle id is recorded, so getSessionByBattleId can map later battle events back to
            // this session.
            result.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 1v1 ranked: ${error.errors.joinToString()}")
                endSession(session.sessionId, cancelled = true)
            }
            
            result.ifSuccessful { battle ->
                session.battleId = battle.battleId
                battleToSession[battle.battleId] = session.sessionId
                PokemonLeagueMod.LOGGER.info("1v1 ranked battle started: ${battle.battleId}")
            }
        } finally {
            // Restored once startBattle has returned, after the battle was created with Bag Clause
            // in place.
            format.ruleSet = originalRuleSet
        }
    }
    
    /**
     * Start a 2v2 ranked battle with Bag Clause.
     */
    private fun start2v2Battle(session: RankedSession, team1Players: List<class_3222>, team2Players: List<class_3222>) {
        // Because map is inline, the return inside it leaves start2v2Battle itself. A player with
        // no healthy Pokémon ends the session and no battle starts, without building the other
        // team's actors.
        val team1Actors = team1Players.map { player ->
            val party = Cobblemon.storage.getParty(player)
            val pokemon = party.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player ${player.method_5477().string} has no healthy Pokemon")
                endSession(session.sessionId, cancelled = true)
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }
        
        val team2Actors = team2Players.map { player ->
            val party = Cobblemon.storage.getParty(player)
            val pokemon = party.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player ${player.method_5477().string} has no healthy Pokemon")
                endSession(session.sessionId, cancelled = true)
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }
        
        // The multi format here is built with exactly two actors per side. For example, 2 against
        // 1 cancels the session.
        if (team1Actors.size != 2 || team2Actors.size != 2) {
            PokemonLeagueMod.LOGGER.error("Not enough players for 2v2: team1=${team1Actors.size}, team2=${team2Actors.size}")
            endSession(session.sessionId, cancelled = true)
            return
        }
        
        val side1 = BattleSide(team1Actors[0], team1Actors[1])
        val side2 = BattleSide(team2Actors[0], team2Actors[1])
        
        // Create format with Bag Clause ruleset
        val format = BattleFormat.GEN_9_MULTI
        // The same temporary rule set change as the 1v1 path, here on the shared multi format and
        // also undone in finally.
        val originalRuleSet = format.ruleSet
        format.ruleSet = originalRuleSet + "Bag Clause"
        
        PokemonLeagueMod.LOGGER.info("Starting 2v2 ranked with Bag Clause. RuleSet: ${format.ruleSet}")
        
        try {
            val result = BattleRegistry.startBattle(format, side1, side2, false)
            
            result.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 2v2 ranked: ${error.errors.joinToString()}")
                endSession(session.sessionId, cancelled = true)
            }
            
            result.ifSuccessful { battle ->
                session.battleId = battle.battleId
                battleToSession[battle.battleId] = session.sessionId
                PokemonLeagueMod.LOGGER.info("2v2 ranked battle started: ${battle.battleId}")
            }
        } finally {
            format.ruleSet = originalRuleSet
        }
    }
    
    /**
     * Handle battle result.
     */
    fun handleBattleResult(winnerIds: List<UUID>, loserIds: List<UUID>) {
        // Find session by winners, then by losers
        val sessionId = winnerIds.firstNotNullOfOrNull { playerToSession[it] }
            ?: loserIds.firstNotNullOfOrNull { playerToSession[it] }
            ?: return
        
        // Winners are searched first and losers second, so a result is still found if no winner
        // maps to a session. A report for players in no session does nothing.
        val session = sessionsById[sessionId] ?: return
        
        // Only a battle in progress is scored, so a second report for the same session, or one
        // arriving during the countdown, does nothing.
        if (session.state != RankedSessionState.IN_BATTLE) return
        
        // Set before any scoring, so a later quit only sends players back early and does not score
        // again. The winning team is 1 if any winner belongs to team 1, otherwise 2; for example,
        // winners holding only team-2 players, or an empty winner list, both give 2.
        session.state = RankedSessionState.FINISHED
        
        // Determine winner team
        val winningTeam = if (winnerIds.any { session.isInTeam1(it) }) 1 else 2
        
        // Recall all Pokemon before healing
        recallAllPokemon(session)
        
        // Heal all Pokemon for participants
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            if (player != null) {
                Cobblemon.storage.getParty(player).heal()
            }
        }
        
        // Update ELO if ranked
        if (session.mode.isRanked) {
            // Scoring happens immediately, while teleporting back waits for the configured delay
            // below.
            updateElo(session, winningTeam)
        } else {
            recordUnrankedResult(session, winningTeam)
        }
        
        // Notify players
        notifyBattleResult(session, winningTeam)
        
        // Teleport players back
        afterOnServer(seconds = config.teleportBackDelaySeconds.toFloat()) {
            // A quit, disconnect or forceend in the meantime has already sent everyone back.
            if (sessionsById.containsKey(session.sessionId)) {
                // Runs before endSession with cancelled false, so players return and inventories
                // are restored without a refund.
                teleportPlayersBack(session)
                endSession(session.sessionId, cancelled = false)
            }
        }
    }
    
    /**
     * Update ELO based on match result.
     */
    private fun updateElo(session: RankedSession, winningTeam: Int) {
        // Both team values feed one ELO calculation, so every winner gains the same amount and
        // every loser loses the same amount.
        val team1Elo = session.getTeam1AverageElo()
        val team2Elo = session.getTeam2AverageElo()
        
        val (winnerGain, loserLoss) = if (winningTeam == 1) {
            // The winning team's value is always passed first, and the pair that comes back is
            // read as the winners' gain, then the losers' loss.
            RankedMatchmaker.calculateEloChange(team1Elo, team2Elo, config)
        } else {
            RankedMatchmaker.calculateEloChange(team2Elo, team1Elo, config)
        }
        
        val winners = if (winningTeam == 1) session.team1 else session.team2
        val losers = if (winningTeam == 1) session.team2 else session.team1
        
        // Update winners
        winners.forEach { player ->
            val profile = PlayerProfileManager.getOrCreateProfile(player.playerId, player.playerName)
            
            // The ELO and win streak read further down are taken after this call.
            profile.rankedStats.recordRankedWin(session.mode.is2v2, winnerGain)
            
            // Profiles are saved once for each player, right after that player's change.
            PlayerProfileManager.saveProfiles()
            
            val serverPlayer = server?.method_3760()?.method_14602(player.playerId)
            serverPlayer?.method_43496(
                class_2561.method_43470("+$winnerGain ELO!")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            )
            
            // Give rewards
            val newElo = if (session.mode.is2v2) profile.rankedStats.elo2v2 else profile.rankedStats.elo1v1
            // The rank comes from the post-match ELO of the mode just played.
            val newRank = RankedRank.fromElo(newElo)
            // The current win streak in the mode, this win included.
            val winStreak = if (session.mode.is2v2) profile.rankedStats.currentWinStreak2v2 else profile.rankedStats.currentWinStreak1v1
            
            // Give economy rewards
            if (serverPlayer != null) {
                // Only winners who are online now get the economy reward. An offline winner still
                // gets the ELO change.
                EconomyManager.giveRankedVictoryReward(serverPlayer, newRank.name, winStreak)
            }
            
            // Check for rank up
            val oldRank = RankedRank.fromElo(player.elo)
            // player.elo is the value captured at session creation, so this compares the pre-match
            // rank with the post-match rank. Only a higher ordinal, meaning a later RankedRank
            // constant, shows the rank-up message.
            if (newRank.ordinal > oldRank.ordinal) {
                serverPlayer?.method_43496(
                    class_2561.method_43470("Rang superieur: ${newRank.displayName}!")
                        .method_27694 { it.method_10977(newRank.color).method_10982(true) }
                )
            }
        }
        
        // Update losers
        losers.forEach { player ->
            val profile = PlayerProfileManager.getOrCreateProfile(player.playerId, player.playerName)
            
            // Every loser loses the same amount, computed once from the team values above.
            profile.rankedStats.recordRankedLoss(session.mode.is2v2, loserLoss)
            
            PlayerProfileManager.saveProfiles()
            
            val serverPlayer = server?.method_3760()?.method_14602(player.playerId)
            serverPlayer?.method_43496(
                class_2561.method_43470("-$loserLoss ELO")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            
            // Check for rank down
            val oldRank = RankedRank.fromElo(player.elo)
            val newElo = if (session.mode.is2v2) profile.rankedStats.elo2v2 else profile.rankedStats.elo1v1
            val newRank = RankedRank.fromElo(newElo)
            // Mirror of the rank-up check: an ordinal below the pre-match rank shows the rank-down
            // message.
            if (newRank.ordinal < oldRank.ordinal) {
                serverPlayer?.method_43496(
                    class_2561.method_43470("Rang inferieur: ${newRank.displayName}")
                        .method_27694 { it.method_36139(0xFFAA00) }
                )
            }
        }
    }
    
    /**
     * Count an unranked result: a win for each winner, a loss for each loser.
     */
    private fun recordUnrankedResult(session: RankedSession, winningTeam: Int) {
        // Each participant gets an unranked win or loss for the mode played. Unlike updateElo,
        // profiles are saved only once, after the loop.
        session.allPlayers.forEach { player ->
            val stats = PlayerProfileManager.getOrCreateProfile(player.playerId, player.playerName).rankedStats
            if (session.getPlayerTeam(player.playerId) == winningTeam) stats.recordUnrankedWin(session.mode.is2v2) else stats.recordUnrankedLoss(session.mode.is2v2)
        }
        PlayerProfileManager.saveProfiles()
    }
    
    /**
     * Notify battle result to all participants.
     */
    private fun notifyBattleResult(session: RankedSession, winningTeam: Int) {
        val winners = if (winningTeam == 1) session.team1 else session.team2
        val winnerNames = winners.joinToString(", ") { it.playerName }
        
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            player?.method_43496(class_2561.method_43473())
            player?.method_43496(
                class_2561.method_43470("=== FIN DU COMBAT ===")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
            )
            player?.method_43496(
                class_2561.method_43470("Vainqueur(s): $winnerNames")
                    .method_27694 { it.method_36139(if (winningTeam == 1) 0x5555FF else 0xFF5555).method_10982(true) }
            )
            
            if (!session.mode.isRanked) {
                player?.method_43496(
                    class_2561.method_43470("(Unranked - pas d'impact sur l'ELO)")
                        .method_27694 { it.method_36139(0xAAAAAA) }
                )
            }
        }
    }
    
    /**
     * Teleport all players back to their original positions.
     */
    private fun teleportPlayersBack(session: RankedSession) {
        // Players who are not online are skipped, so their position and inventory are not restored
        // here. handlePlayerDisconnect restores a saved inventory on its own.
        session.allPlayers.forEach { rankedPlayer ->
            val player = server?.method_3760()?.method_14602(rankedPlayer.playerId) ?: return@forEach
            
            // If the stored world id matches no loaded world, the player stays in their current
            // world but is still moved to the stored coordinates and facing.
            val worldKey = class_2960.method_12829(rankedPlayer.originalWorld)
            val targetWorld = server?.method_29435()?.find { it.method_29177() == worldKey }
                ?.let { server?.method_3847(it) } ?: player.method_51469()
            
            player.method_14251(
                targetWorld,
                rankedPlayer.originalX,
                rankedPlayer.originalY,
                rankedPlayer.originalZ,
                rankedPlayer.originalYaw,
                rankedPlayer.originalPitch
            )
            
            // The restore follows the teleport and gives back what teleportPlayersToArena saved.
            InventoryManager.restoreInventory(player)
        }
    }
    
    /**
     * End a session.
     */
    fun endSession(sessionId: UUID, cancelled: Boolean) {
        // Removing the session first means its cleanup runs at most once. A repeat call, such as
        // from the delayed teleport task, finds nothing and returns, and the countdown and
        // startBattle checks stop on the missing key.
        val session = sessionsById.remove(sessionId) ?: return
        
        // Remove player mappings
        session.allPlayerIds.forEach { playerId ->
            playerToSession.remove(playerId)
        }
        
        // Remove battle mapping, and end the battle if it still runs (after a quit, a disconnect or
        // a forced end); its players may use held items again.
        session.battleId?.let { battleToSession.remove(it) }
        // The battle is ended only after the player and battle mappings are gone, so a result
        // reported from it no longer finds the session and scores nothing.
        session.battleId?.let { BattleRegistry.getBattle(it) }?.end()
        session.allPlayerIds.forEach { RankedItemBlocker.removePlayer(it) }
        
        // Only a cancelled end teleports players back and refunds here. Callers passing false
        // teleport players back themselves beforehand where needed.
        if (cancelled) {
            // Teleport back without rewards
            teleportPlayersBack(session)
            // The refund covers every participant, since a cancelled match was never scored.
            RankedQueue.refundEntryFee(session.mode, session.allPlayerIds)
            
            session.allPlayerIds.forEach { playerId ->
                val player = server?.method_3760()?.method_14602(playerId)
                player?.method_43496(
                    class_2561.method_43470("Le match a ete annule.")
                        .method_27694 { it.method_36139(0xFF5555) }
                )
            }
        }
        
        PokemonLeagueMod.LOGGER.info("Ranked session ended: $sessionId (cancelled: $cancelled)")
    }
    
    /**
     * Check if a player is in a ranked session.
     */
    fun isPlayerInSession(playerId: UUID): Boolean {
        // True from session creation until endSession, which covers the countdown, the battle and
        // the delay before players are sent back.
        return playerToSession.containsKey(playerId)
    }
    
    /**
     * Check if a player can join the queue.
     */
    fun canPlayerJoinQueue(player: class_3222): Boolean {
        // A player may be in only one activity at a time, and the first conflict found returns
        // false.
        if (isPlayerInSession(player.method_5667())) return false
        if (RankedQueue.isInQueue(player.method_5667())) return false
        if (DuelManager.isPlayerInDuel(player.method_5667())) return false
        if (GymManager.isPlayerActive(player.method_5667())) return false
        if (LeagueManager.isPlayerActive(player.method_5667())) return false
        if (TournamentManager.isPlayerInTournament(player.method_5667())) return false
        return true
    }
    
    /**
     * Get session by battle ID.
     */
    fun getSessionByBattleId(battleId: UUID): RankedSession? {
        // Filled only once a battle has started successfully, so a session still counting down
        // returns null here.
        val sessionId = battleToSession[battleId] ?: return null
        return sessionsById[sessionId]
    }
    
    /**
     * Get player's current session.
     */
    fun getPlayerSession(playerId: UUID): RankedSession? {
        val sessionId = playerToSession[playerId] ?: return null
        return sessionsById[sessionId]
    }
    
    /**
     * Handle player disconnect.
     */
    fun handlePlayerDisconnect(player: class_3222) {
        // Restore inventory if one was saved
        if (InventoryManager.hasSavedInventory(player.method_5667())) {
            // The restore happens whether or not the player is in a session, and before any
            // session handling.
            InventoryManager.restoreInventory(player)
        }
        
        // Remove from queue
        RankedQueue.removeFromQueue(player.method_5667())
        
        // If in session, that player loses
        val session = getPlayerSession(player.method_5667()) ?: return
        val playerTeam = session.getPlayerTeam(player.method_5667())
        
        // A null team means the player is mapped to the session but listed in neither team. Then
        // nobody is scored, refunded or teleported, and the session is still ended below.
        if (playerTeam != null) {
            // The other team wins
            val winningTeam = if (playerTeam == 1) 2 else 1
            
            // Notify other participants
            session.allPlayerIds.filter { it != player.method_5667() }.forEach { playerId ->
                val p = server?.method_3760()?.method_14602(playerId)
                p?.method_43496(
                    class_2561.method_43470("${player.method_5477().string} s'est deconnecte!")
                        .method_27694 { it.method_36139(0xFF5555) }
                )
            }
            
            // Update ELO for ranked modes
            if (session.mode.isRanked && session.state == RankedSessionState.IN_BATTLE) {
                // A disconnect during the battle gives the other team a forfeit win, ranked or
                // unranked. A disconnect after FINISHED adds nothing, because the result was
                // already recorded.
                updateElo(session, winningTeam)
            } else if (session.state == RankedSessionState.IN_BATTLE) {
                recordUnrankedResult(session, winningTeam)
            } else if (session.state == RankedSessionState.COUNTDOWN) {
                // An unplayed match: the players who remain get their entry fee back.
                RankedQueue.refundEntryFee(session.mode, session.allPlayerIds - player.method_5667())
            }
            
            teleportPlayersBack(session)
        }
        
        // Called with cancelled false because any refund was handled above and players were
        // already teleported back.
        endSession(session.sessionId, cancelled = false)
    }
    
    /**
     * Handle player abandoning/forfeiting the match.
     * The other team wins, once the battle has started.
     */
    fun playerQuit(player: class_3222) {
        val session = getPlayerSession(player.method_5667()) ?: return
        // A player without a session or a team in it is ignored.
        val playerTeam = session.getPlayerTeam(player.method_5667()) ?: return
        // After "FIN DU COMBAT" the result is recorded: leaving only sends everyone back early.
        if (session.state == RankedSessionState.FINISHED) {
            teleportPlayersBack(session)
            endSession(session.sessionId, cancelled = false)
            return
        }
        
        // The other team wins
        val winningTeam = if (playerTeam == 1) 2 else 1
        
        // Notify other participants
        session.allPlayerIds.forEach { playerId ->
            val p = server?.method_3760()?.method_14602(playerId)
            // The quitter gets this message too, unlike on disconnect, where the leaving player is
            // filtered out.
            p?.method_43496(
                class_2561.method_43470("${player.method_5477().string} a abandonne!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
        }
        
        // Update ELO for ranked modes; a quit during the countdown scores nothing, as no battle was
        // fought, and the players who remain get their entry fee back, as on a disconnect.
        if (session.state == RankedSessionState.COUNTDOWN) {
            // During the countdown nothing is scored, and the quitter is left out of the refund
            // given to the others.
            RankedQueue.refundEntryFee(session.mode, session.allPlayerIds - player.method_5667())
        } else if (session.mode.isRanked) {
            updateElo(session, winningTeam)
        } else {
            recordUnrankedResult(session, winningTeam)
        }
        
        teleportPlayersBack(session)
        endSession(session.sessionId, cancelled = false)
    }
    
    /**
     * Teleport player to a position.
     */
    private fun teleportToPosition(player: class_3222, position: Position) {
        // Same world lookup and fallback as teleportPlayersBack, used here for a configured arena
        // position.
        val worldKey = class_2960.method_12829(position.world)
        val targetWorld = server?.method_29435()?.find { it.method_29177() == worldKey }
            ?.let { server?.method_3847(it) } ?: player.method_51469()
        
        player.method_14251(targetWorld, position.x, position.y, position.z, position.yaw, position.pitch)
    }
    
    /**
     * Recall all Pokemon for participants in the session.
     */
    private fun recallAllPokemon(session: RankedSession) {
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId) ?: return@forEach
            // Failures are caught per player, so one party's error does not stop the other
            // players' Pokémon from being recalled.
            try {
                // When a Pokémon has no entity in the world the safe call yields null and plain
                // recall() runs. recall() also runs if recallWithAnimation itself returns null.
                val party = Cobblemon.storage.getParty(player)
                party.forEach { pokemon ->
                    if (pokemon.entity?.recallWithAnimation() == null) pokemon.recall()
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to recall Pokemon", e)
            }
        }
    }
    
    /**
     * Notify match players about an issue.
     */
    private fun notifyMatchPlayers(match: MatchResult, message: String) {
        (match.team1 + match.team2).forEach { entry ->
            val player = server?.method_3760()?.method_14602(entry.playerId)
            // Sent only to entries whose playerId is online, with the same colour for every issue
            // message.
            player?.method_43496(
                class_2561.method_43470(message)
                    .method_27694 { it.method_36139(0xFFAA00) }
            )
        }
    }
    
    /**
     * Get all active sessions.
     */
    fun getActiveSessions(): Collection<RankedSession> = sessionsById.values
    
    /**
     * Check if an arena is being used for ranked.
     */
    fun isArenaOccupiedByRanked(arenaId: String): Boolean {
        // The same check isArenaAvailable makes for ranked sessions. It counts sessions in any
        // state, including the delay after the battle ends.
        return sessionsById.values.any { it.arenaId == arenaId }
    }
}
