package com.evtator.pokemonleague.ranked

import kotlin.math.abs

/**
 * Handles matchmaking logic for ranked battles
 * Implements ELO-based matching with fallback mechanisms
 */
object RankedMatchmaker {
    
    /**
     * Find a match for a player in 1v1 queue
     */
    fun findMatch1v1(entry: QueueEntry, candidates: List<QueueEntry>, config: RankedConfig): QueueEntry? {
        // An empty list returns null before the phase is read, so the FCFS branch below always has
        // a first element to fall back on.
        if (candidates.isEmpty()) return null
        
        val currentPhase = entry.getCurrentPhase(config)
        
        // Each later phase retries the stricter checks first and widens only when they find
        // nothing; the configured ELO range itself is never relaxed.
        return when (currentPhase) {
            MatchmakingPhase.ELO_MATCHING -> findByElo(entry, candidates, config.eloRangePhase1)
            MatchmakingPhase.LEVEL_MATCHING -> findByElo(entry, candidates, config.eloRangePhase1) 
                ?: findByLevel(entry, candidates, config.levelRangePhase2)
            // Last resort takes the earliest candidate in list order, ignoring ELO and level.
            MatchmakingPhase.FCFS -> findByElo(entry, candidates, config.eloRangePhase1)
                ?: findByLevel(entry, candidates, config.levelRangePhase2) 
                ?: candidates.firstOrNull()
        }
    }
    
    /**
     * Find a match for a team in 2v2 queue
     */
    fun findMatch2v2(teamEntry: QueueEntry, candidates: List<QueueEntry>, config: RankedConfig): QueueEntry? {
        if (candidates.isEmpty()) return null
        
        val currentPhase = teamEntry.getCurrentPhase(config)
        
        return when (currentPhase) {
            MatchmakingPhase.ELO_MATCHING -> findTeamByElo(teamEntry, candidates, config.eloRangePhase1)
            MatchmakingPhase.LEVEL_MATCHING -> findTeamByElo(teamEntry, candidates, config.eloRangePhase1)
                ?: findTeamByLevel(teamEntry, candidates, config.levelRangePhase2)
            MatchmakingPhase.FCFS -> findTeamByElo(teamEntry, candidates, config.eloRangePhase1)
                ?: findTeamByLevel(teamEntry, candidates, config.levelRangePhase2)
                ?: candidates.firstOrNull()
        }
    }
    
    /**
     * Find candidate within ELO range for 1v1
     */
    private fun findByElo(entry: QueueEntry, candidates: List<QueueEntry>, range: Int): QueueEntry? {
        // The bound is inclusive; on equal distance minByOrNull keeps the earliest candidate in
        // list order.
        return candidates.filter { 
            abs(it.elo - entry.elo) <= range 
        }.minByOrNull { abs(it.elo - entry.elo) } // Closest ELO first
    }
    
    /**
     * Find candidate within level range for 1v1
     */
    private fun findByLevel(entry: QueueEntry, candidates: List<QueueEntry>, range: Int): QueueEntry? {
        return candidates.filter { 
            abs(it.averagePokemonLevel - entry.averagePokemonLevel) <= range 
        }.minByOrNull { abs(it.averagePokemonLevel - entry.averagePokemonLevel) } // Closest level first
    }
    
    /**
     * Find candidate team within ELO range for 2v2
     */
    private fun findTeamByElo(teamEntry: QueueEntry, candidates: List<QueueEntry>, range: Int): QueueEntry? {
        return candidates.filter { 
            abs(it.elo - teamEntry.elo) <= range 
        }.minByOrNull { abs(it.elo - teamEntry.elo) } // Closest ELO first
    }
    
    /**
     * Find candidate team within level range for 2v2
     */
    private fun findTeamByLevel(teamEntry: QueueEntry, candidates: List<QueueEntry>, range: Int): QueueEntry? {
        return candidates.filter { 
            abs(it.averagePokemonLevel - teamEntry.averagePokemonLevel) <= range 
        }.minByOrNull { abs(it.averagePokemonLevel - teamEntry.averagePokemonLevel) } // Closest level first
    }
    
    /**
     * Calculate ELO change after match with adjustment rules
     */
    fun calculateEloChange(
        winnerElo: Int, 
        loserElo: Int, 
        config: RankedConfig
    ): Pair<Int, Int> {
        // Both threshold checks are inclusive. With a threshold of 100, a winner at 1000 beating a
        // loser at 1150 gives +150, so the winner takes adjustedEloGainHigh and the loser
        // adjustedEloLossLow.
        val eloDifference = loserElo - winnerElo // Positive if loser had higher ELO
        
        val winnerGain = when {
            eloDifference >= config.eloAdjustmentThreshold -> config.adjustedEloGainHigh
            eloDifference <= -config.eloAdjustmentThreshold -> config.adjustedEloGainLow
            else -> config.baseEloChange
        }
        
        val loserLoss = when {
            eloDifference >= config.eloAdjustmentThreshold -> config.adjustedEloLossLow
            eloDifference <= -config.eloAdjustmentThreshold -> config.adjustedEloLossHigh
            else -> config.baseEloChange
        }
        
        // First is the winner's gain, second the loser's loss.
        return Pair(winnerGain, loserLoss)
    }
    
    /**
     * Calculate team ELO (average of team members)
     */
    fun calculateTeamAverageElo(team: List<QueueEntry>): Int {
        // An empty team scores 100; the average is truncated, so members at 1001 and 1002 give
        // 1001.
        return if (team.isEmpty()) 100 else team.map { it.elo }.average().toInt()
    }
}
