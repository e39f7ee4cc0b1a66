package com.evtator.pokemonleague.ranked

import java.util.UUID

/**
 * Represents a player or team in the ranked queue
 */
data class QueueEntry(
    val playerId: UUID,
    val playerName: String,
    val mode: QueueMode,
    val elo: Int,
    val averagePokemonLevel: Int,
    val joinedAt: Long = System.currentTimeMillis(),
    val partnerId: UUID? = null,     // Pour 2v2
    val partnerName: String? = null
) {
    /**
     * Get wait time in seconds
     */
    fun getWaitTimeSeconds(): Long {
        // Integer division truncates, so 1999 ms gives 1 second.
        return (System.currentTimeMillis() - joinedAt) / 1000
    }

    /**
     * Get current matchmaking phase based on wait time
     */
    fun getCurrentPhase(config: RankedConfig): MatchmakingPhase {
        val waitTime = getWaitTimeSeconds()
        return when {
            // The phase durations add up. With 30 and 60, a wait under 30 s uses ELO matching,
            // 30–89 s uses level matching, and 90 s or more uses FCFS.
            waitTime < config.matchmakingPhase1Duration -> MatchmakingPhase.ELO_MATCHING
            waitTime < config.matchmakingPhase1Duration + config.matchmakingPhase2Duration -> MatchmakingPhase.LEVEL_MATCHING
            else -> MatchmakingPhase.FCFS
        }
    }
}
