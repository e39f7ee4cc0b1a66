package com.evtator.pokemonleague.ranked

import java.util.UUID

/**
 * Represents an active ranked battle session.
 */
data class RankedSession(
    val sessionId: UUID = UUID.randomUUID(),
    val mode: QueueMode,
    val team1: List<RankedPlayer>,
    val team2: List<RankedPlayer>,
    val arenaId: String,
    var state: RankedSessionState = RankedSessionState.COUNTDOWN,
    var battleId: UUID? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Get all player UUIDs in this session.
     */
    val allPlayerIds: List<UUID>
        get() = team1.map { it.playerId } + team2.map { it.playerId }

    /**
     * Get all players in this session.
     */
    val allPlayers: List<RankedPlayer>
        get() = team1 + team2

    /**
     * Check if a player is in team 1.
     */
    fun isInTeam1(playerId: UUID): Boolean = team1.any { it.playerId == playerId }

    /**
     * Check if a player is in team 2.
     */
    fun isInTeam2(playerId: UUID): Boolean = team2.any { it.playerId == playerId }

    /**
     * Get the team number for a player (1 or 2).
     */
    fun getPlayerTeam(playerId: UUID): Int? {
        // Team 1 is checked first, so an ID present in both lists reports 1. Null means the player
        // is in neither team. Each team's average ELO is 100 when the team is empty, and fractions
        // are truncated: 101 and 104 average to 102.
        return when {
            isInTeam1(playerId) -> 1
            isInTeam2(playerId) -> 2
            else -> null
        }
    }

    /**
     * Get average ELO for team 1.
     */
    fun getTeam1AverageElo(): Int = if (team1.isEmpty()) 100 else team1.map { it.elo }.average().toInt()

    /**
     * Get average ELO for team 2.
     */
    fun getTeam2AverageElo(): Int = if (team2.isEmpty()) 100 else team2.map { it.elo }.average().toInt()
}
