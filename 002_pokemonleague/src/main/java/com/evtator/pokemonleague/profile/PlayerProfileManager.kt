package com.evtator.pokemonleague.profile

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.duel.DuelMode
import com.evtator.pokemonleague.ranked.RankedManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * PlayerProfileManager - Manages player profiles and progression data.
 * Data is persisted to player_profiles.json.
 */
object PlayerProfileManager {

    /**
     * ignoreUnknownKeys skips JSON fields the model lacks instead of failing the whole load.
     * encodeDefaults writes every field, including ones still at their default.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val profiles = ConcurrentHashMap<UUID, PlayerProfile>()
    /**
     * The path is relative to the process working directory.
     */
    private val profilesFile: File by lazy {
        File("config/pokemonleague/player_profiles.json")
    }

    /**
     * Data class for JSON serialization.
     */
    @Serializable
    private data class ProfilesData(
        val profiles: Map<String, PlayerProfile> = emptyMap()
    )

    /**
     * Load profiles from disk.
     */
    fun load() {
        try {
            if (profilesFile.exists()) {
                // The file is decoded before the map is cleared, so a parse failure leaves the
                // profiles already in memory untouched. The error is only logged and never thrown
                // to the caller.
                val data = json.decodeFromString<ProfilesData>(profilesFile.readText())
                profiles.clear()
                data.profiles.forEach { (uuidStr, profile) ->
                    try {
                        // A key that is not a valid UUID skips only that one entry. The rest of
                        // the file still loads.
                        profiles[UUID.fromString(uuidStr)] = profile
                    } catch (e: IllegalArgumentException) {
                        PokemonLeagueMod.LOGGER.warn("Invalid UUID in profiles: $uuidStr")
                    }
                }
                PokemonLeagueMod.LOGGER.info("Loaded ${profiles.size} player profiles")
            } else {
                PokemonLeagueMod.LOGGER.info("No player profiles file found, starting fresh")
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to load player profiles: ${e.message}")
        }
    }

    /**
     * Save profiles to disk.
     */
    fun save() {
        try {
            // Missing parent folders are created before writing. writeText replaces the whole
            // file, and any failure is logged rather than thrown.
            profilesFile.parentFile?.mkdirs()
            val data = ProfilesData(
                profiles = profiles.mapKeys { it.key.toString() }
            )
            profilesFile.writeText(json.encodeToString(data))
            PokemonLeagueMod.LOGGER.debug("Saved ${profiles.size} player profiles")
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to save player profiles: ${e.message}")
        }
    }

    /**
     * Get or create a player profile.
     */
    fun getOrCreateProfile(playerId: UUID, playerName: String): PlayerProfile {
        // On a ConcurrentMap, getOrPut stores only one profile per id even if the lambda runs more
        // than once under contention.
        return profiles.getOrPut(playerId) {
            PlayerProfile(
                playerId = playerId.toString(),
                playerName = playerName
            )
        }.also {
            // Update player name if changed
            if (it.playerName != playerName) {
                // The rename changes memory only. It reaches disk with the next save().
                it.playerName = playerName
            }
        }
    }

    /**
     * Get a player profile if it exists.
     */
    fun getProfile(playerId: UUID): PlayerProfile? = profiles[playerId]

    /**
     * Award a badge to a player.
     * Returns true if badge was newly awarded.
     */
    fun awardBadge(playerId: UUID, playerName: String, badgeId: String): Boolean {
        val profile = getOrCreateProfile(playerId, playerName)
        // This is false when the badge is already held, and in that case nothing is saved or
        // logged.
        val awarded = profile.badges.awardBadge(badgeId)
        if (awarded) {
            save()
            PokemonLeagueMod.LOGGER.info("Awarded badge $badgeId to $playerName")
        }
        return awarded
    }

    /**
     * Check if player can challenge a specific gym.
     * Player must have the badge from the previous gym.
     * Gym 1 is always available.
     */
    fun canChallengeGym(playerId: UUID, gymNumber: Int): Boolean {
        // A player with no profile may only challenge gym 1.
        val profile = profiles[playerId] ?: return gymNumber == 1

        // Gym N requires the badge of gym N-1, in the order rock, cascade, thunder, rainbow,
        // marsh. The volcano badge gates no gym, and any number outside 1..6 is refused.
        return when (gymNumber) {
            1 -> true
            2 -> profile.badges.rockBadge.obtained
            3 -> profile.badges.cascadeBadge.obtained
            4 -> profile.badges.thunderBadge.obtained
            5 -> profile.badges.rainbowBadge.obtained
            6 -> profile.badges.marshBadge.obtained
            else -> false
        }
    }

    /**
     * Check if player has the required badge for a gym.
     */
    fun hasRequiredBadgeForGym(playerId: UUID, gymNumber: Int): Boolean {
        // This has the same rule as canChallengeGym.
        return canChallengeGym(playerId, gymNumber)
    }

    /**
     * Check if player can access the Pokemon League.
     */
    fun canAccessLeague(playerId: UUID): Boolean {
        val profile = profiles[playerId] ?: return false
        return profile.badges.canAccessLeague()
    }

    /**
     * Get badge count for a player.
     */
    fun getBadgeCount(playerId: UUID): Int {
        val profile = profiles[playerId] ?: return 0
        return profile.badges.getCount()
    }

    /**
     * Record a gym attempt start.
     */
    fun recordGymAttempt(playerId: UUID, playerName: String, gymId: String) {
        val profile = getOrCreateProfile(playerId, playerName)
        val stats = profile.gymStats.getOrPut(gymId) { GymStats(gymId) }
        stats.totalAttempts++
        stats.lastAttemptDate = System.currentTimeMillis()

        // Also increment the matching badge's attempt counter
        val badgeId = gymIdToBadgeId(gymId)
        // When the badge id has no match, only the gym stats count the attempt.
        profile.badges.getBadgeById(badgeId)?.let { it.attempts++ }
        save()
    }

    /**
     * Record a gym failure.
     */
    fun recordGymFailure(playerId: UUID, playerName: String, gymId: String, phaseReached: Int) {
        val profile = getOrCreateProfile(playerId, playerName)
        val stats = profile.gymStats.getOrPut(gymId) { GymStats(gymId) }
        stats.failedRuns++
        if (phaseReached > stats.highestPhaseReached) {
            stats.highestPhaseReached = phaseReached
        }
        profile.totalBattlesLost++
        save()
    }

    /**
     * Record a gym success.
     */
    fun recordGymSuccess(playerId: UUID, playerName: String, gymId: String, timeMs: Long) {
        val profile = getOrCreateProfile(playerId, playerName)
        val stats = profile.gymStats.getOrPut(gymId) { GymStats(gymId) }
        stats.successfulRuns++
        stats.highestPhaseReached = 4 // Completed all phases

        // Update fastest time
        if (stats.fastestTime == null || timeMs < stats.fastestTime!!) {
            stats.fastestTime = timeMs
        }

        profile.totalBattlesWon++
        save()
    }

    /**
     * Record credits earned.
     */
    fun recordCreditsEarned(playerId: UUID, playerName: String, amount: Int) {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.totalCreditsEarned += amount
        save()
    }

    /**
     * Record credits spent.
     */
    fun recordCreditsSpent(playerId: UUID, playerName: String, amount: Int) {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.totalCreditsSpent += amount
        save()
    }

    /**
     * Reset all badges for a player.
     */
    fun resetBadges(playerId: UUID): Boolean {
        // All six badges are cleared, including volcano. Gym stats, attempt counters and other
        // totals are kept.
        val profile = profiles[playerId] ?: return false
        // Mark each badge as not obtained and clear its date
        profile.badges.rockBadge.obtained = false
        profile.badges.rockBadge.obtainedDate = null
        profile.badges.cascadeBadge.obtained = false
        profile.badges.cascadeBadge.obtainedDate = null
        profile.badges.thunderBadge.obtained = false
        profile.badges.thunderBadge.obtainedDate = null
        profile.badges.rainbowBadge.obtained = false
        profile.badges.rainbowBadge.obtainedDate = null
        profile.badges.marshBadge.obtained = false
        profile.badges.marshBadge.obtainedDate = null
        profile.badges.volcanoBadge.obtained = false
        profile.badges.volcanoBadge.obtainedDate = null
        save()
        return true
    }

    /**
     * Get leaderboard entries for a specific gym.
     * Sorted by successful runs (desc), then fastest time (asc).
     */
    fun getTopPlayersByGym(gymId: String, count: Int): List<Pair<PlayerProfile, GymStats>> {
        return profiles.values
            .mapNotNull { profile -> profile.gymStats[gymId]?.let { profile to it } }
            .sortedWith(compareBy({ -it.second.successfulRuns }, { it.second.fastestTime ?: Long.MAX_VALUE }))
            .take(count)
    }

    /**
     * Get speedrun leaderboard (fastest times) for a gym.
     */
    fun getTopPlayersBySpeed(gymId: String, count: Int): List<Pair<PlayerProfile, GymStats>> {
        return profiles.values
            .mapNotNull { profile ->
                profile.gymStats[gymId]?.takeIf { it.fastestTime != null && it.successfulRuns > 0 }?.let { profile to it }
            }
            .sortedBy { it.second.fastestTime }
            .take(count)
    }

    /**
     * Convert gym ID to badge ID.
     */
    private fun gymIdToBadgeId(gymId: String): String = when (gymId) {
        "psychic" -> "marsh_badge"
        "rock" -> "rock_badge"
        "water" -> "cascade_badge"
        "electric" -> "thunder_badge"
        "grass" -> "rainbow_badge"
        "fire" -> "volcano_badge"
        else -> "${gymId}_badge"
    }

    /**
     * Get all profiles (for admin use).
     */
    fun getAllProfiles(): Collection<PlayerProfile> = profiles.values

    // ==================== Duel PvP System ====================

    /**
     * Record a duel win for a player.
     * Updates stats and win streak.
     */
    fun recordDuelWin(playerId: UUID, playerName: String, mode: DuelMode) {
        val profile = getOrCreateProfile(playerId, playerName)
        val stats = profile.duelStats

        stats.wins++
        stats.currentWinStreak++
        if (stats.currentWinStreak > stats.bestWinStreak) {
            // The best streak only grows. A loss resets the current streak, never this one.
            stats.bestWinStreak = stats.currentWinStreak
        }
        stats.lastDuelDate = System.currentTimeMillis()

        when (mode) {
            DuelMode.DUEL_1V1 -> stats.wins1v1++
            DuelMode.DUEL_2V2 -> stats.wins2v2++
        }

        profile.totalBattlesWon++
        save()
    }

    /**
     * Record a duel loss for a player.
     * Resets win streak.
     */
    fun recordDuelLoss(playerId: UUID, playerName: String, mode: DuelMode) {
        val profile = getOrCreateProfile(playerId, playerName)
        val stats = profile.duelStats

        stats.losses++
        stats.currentWinStreak = 0
        stats.lastDuelDate = System.currentTimeMillis()

        when (mode) {
            DuelMode.DUEL_1V1 -> stats.losses1v1++
            DuelMode.DUEL_2V2 -> stats.losses2v2++
        }

        profile.totalBattlesLost++
        save()
    }

    /**
     * Record that a player started/challenged a duel.
     * Returns the new total duel count after incrementing.
     */
    fun recordDuelStarted(playerId: UUID, playerName: String): Int {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.duelStats.totalDuelsStarted++
        save()
        return profile.duelStats.totalDuelsStarted
    }

    /**
     * Get total duels started for a player.
     */
    fun getTotalDuelsStarted(playerId: UUID): Int {
        val profile = profiles[playerId] ?: return 0
        return profile.duelStats.totalDuelsStarted
    }

    /**
     * Get top duel players sorted by wins.
     */
    fun getTopDuelPlayers(count: Int): List<PlayerProfile> {
        return profiles.values
            .filter { it.duelStats.wins + it.duelStats.losses > 0 }
            .sortedWith(compareBy({ -it.duelStats.wins }, { -it.duelStats.getWinRate() }, { -it.duelStats.bestWinStreak }))
            .take(count)
    }

    // ==================== Tournament Stats ====================

    /**
     * Record tournament participation.
     */
    fun recordTournamentParticipation(playerId: UUID, playerName: String) {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.tournamentStats.participations++
        profile.tournamentStats.lastTournamentDate = System.currentTimeMillis()
        save()
    }

    /**
     * Record a tournament victory (1st place).
     */
    fun recordTournamentVictory(playerId: UUID, playerName: String) {
        val profile = getOrCreateProfile(playerId, playerName)
        // A victory also counts as a podium. Calling recordTournamentPodium for the same winner
        // would count that podium twice.
        profile.tournamentStats.victories++
        profile.tournamentStats.podiums++
        save()
    }

    /**
     * Record a tournament podium finish.
     */
    fun recordTournamentPodium(playerId: UUID, playerName: String) {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.tournamentStats.podiums++
        save()
    }

    // ==================== Ranked System ====================

    /**
     * Record that a player started/challenged a ranked match.
     * Returns the new total ranked count after incrementing.
     */
    fun recordRankedStarted(playerId: UUID, playerName: String): Int {
        val profile = getOrCreateProfile(playerId, playerName)
        profile.rankedStats.totalRankedStarted++
        save()
        return profile.rankedStats.totalRankedStarted
    }

    /**
     * Get total ranked matches started for a player.
     */
    fun getTotalRankedStarted(playerId: UUID): Int {
        val profile = profiles[playerId] ?: return 0
        return profile.rankedStats.totalRankedStarted
    }

    // ==================== Utility ====================

    /**
     * Save all profiles to disk.
     */
    fun saveProfiles() {
        // This is the same as save(). Call flushAllPlaytimes first if the open sessions should be
        // included.
        save()
    }

    /**
     * Reset all ranked ELO for a new season.
     */
    fun resetAllRankedElo() {
        // This uses whatever season the config currently holds and does not change it.
        val season = RankedManager.config.seasonData.currentSeason
        val baseElo = RankedManager.config.baseElo

        for (profile in profiles.values) {
            profile.rankedStats.resetForNewSeason(season, baseElo)
        }

        save()
        PokemonLeagueMod.LOGGER.info("Reset all ranked ELO to $baseElo for season $season")
    }

    /**
     * Get top ranked 1v1 players sorted by ELO.
     */
    fun getTopRanked1v1(count: Int): List<PlayerProfile> {
        return profiles.values
            .filter { it.rankedStats.wins1v1 + it.rankedStats.losses1v1 > 0 }
            .sortedByDescending { it.rankedStats.elo1v1 }
            .take(count)
    }

    /**
     * Get top ranked 2v2 players sorted by ELO.
     */
    fun getTopRanked2v2(count: Int): List<PlayerProfile> {
        return profiles.values
            .filter { it.rankedStats.wins2v2 + it.rankedStats.losses2v2 > 0 }
            .sortedByDescending { it.rankedStats.elo2v2 }
            .take(count)
    }

    /**
     * Get a player's rank position in 1v1 leaderboard (1-indexed).
     * Returns null if player is not ranked.
     */
    fun getRank1v1Position(playerId: UUID): Int? {
        val sorted = profiles.values
            .filter { it.rankedStats.wins1v1 + it.rankedStats.losses1v1 > 0 }
            .sortedByDescending { it.rankedStats.elo1v1 }
        // Profiles store the id as a string, so the UUID is compared in its toString form. Players
        // with equal ELO are ordered by map iteration order, so their positions are not fixed.
        val index = sorted.indexOfFirst { it.playerId == playerId.toString() }
        return if (index >= 0) index + 1 else null
    }

    /**
     * Get a player's rank position in 2v2 leaderboard (1-indexed).
     * Returns null if player is not ranked.
     */
    fun getRank2v2Position(playerId: UUID): Int? {
        val sorted = profiles.values
            .filter { it.rankedStats.wins2v2 + it.rankedStats.losses2v2 > 0 }
            .sortedByDescending { it.rankedStats.elo2v2 }
        // The id is compared as a string here as well. Equal-ELO ordering follows map iteration
        // order, as in the 1v1 ranking.
        val index = sorted.indexOfFirst { it.playerId == playerId.toString() }
        return if (index >= 0) index + 1 else null
    }

    // ==================== Playtime Tracking ====================

    // Tracks active sessions: playerId -> join timestamp (in-memory only)
    private val sessionStartTimes = ConcurrentHashMap<UUID, Long>()

    /**
     * Called when a player joins the server.
     * Starts tracking their session time.
     */
    fun onPlayerJoin(playerId: UUID, playerName: String) {
        // Joining again before a disconnect overwrites the start time, and the earlier unflushed
        // time is lost. The profile is created here so that disconnect can find it.
        sessionStartTimes[playerId] = System.currentTimeMillis()
        // Ensure profile exists
        getOrCreateProfile(playerId, playerName)
    }

    /**
     * Called when a player disconnects.
     * Flushes session time to persistent storage.
     */
    fun onPlayerDisconnect(playerId: UUID) {
        val startTime = sessionStartTimes.remove(playerId) ?: return
        // Integer division drops partial minutes. For example, 119 000 ms gives 1 minute and the
        // remaining 59 seconds are lost, and any session under 60 s adds nothing.
        val sessionMinutes = (System.currentTimeMillis() - startTime) / 60000

        if (sessionMinutes > 0) {
            // The start time has already been removed by this point, so a missing profile discards
            // this session.
            val profile = profiles[playerId] ?: return
            profile.totalPlaytimeMinutes += sessionMinutes
            save()
        }
    }

    /**
     * Flush all active session times into the profiles (without saving).
     */
    fun flushAllPlaytimes() {
        val now = System.currentTimeMillis()
        for ((playerId, startTime) in sessionStartTimes) {
            // Partial minutes are dropped here too. This method does not call save(), so the
            // caller must save afterwards or the added minutes stay in memory only.
            val sessionMinutes = (now - startTime) / 60000
            if (sessionMinutes > 0) {
                profiles[playerId]?.let { profile ->
                    profile.totalPlaytimeMinutes += sessionMinutes
                }
            }
        }
        // Clear session times after flush
        sessionStartTimes.clear()
    }

    /**
     * Get total playtime in minutes for a player, including the current session.
     */
    fun getCurrentPlaytimeMinutes(playerId: UUID): Long {
        val profile = profiles[playerId] ?: return 0

        // If they're online, add current session
        val sessionMinutes = sessionStartTimes[playerId]?.let { startTime ->
            (System.currentTimeMillis() - startTime) / 60000
        } ?: 0L

        // The result includes the live session that has not been flushed yet. It reads memory only
        // and does not save.
        return profile.totalPlaytimeMinutes + sessionMinutes
    }
}
