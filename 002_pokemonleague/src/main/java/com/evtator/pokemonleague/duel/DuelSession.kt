/*
 * Tracks one two-team duel series: rosters, win counts, current match number and battle link.
 * Series end and winner come from comparing each team's wins with bestOf.winsNeeded, and team
 * lookups scan both rosters by UUID.
 */
package com.evtator.pokemonleague.duel

import java.util.UUID

data class DuelSession(
    // 只读字段
    val sessionId: UUID = UUID.randomUUID(),
    val mode: DuelMode,
    val bestOf: BestOf,
    val arenaId: String,
    // 队伍列表可变
    val team1: MutableList<DuelPlayer> = mutableListOf(),
    val team2: MutableList<DuelPlayer> = mutableListOf(),
    val startTime: Long = System.currentTimeMillis(),
    // 对局状态可变
    var currentMatch: Int = 1,
    var team1Wins: Int = 0,
    var team2Wins: Int = 0,
    var state: DuelState = DuelState.WAITING_READY,
    var inBattle: Boolean = false,
    var battleId: UUID? = null
) {
    /**
     * Builds a new combined list on each call, team1 first, so adding to it does not change either
     * team.
     */
    fun getAllPlayers(): List<DuelPlayer> = team1 + team2

    val allPlayerIds: List<UUID> get() = getAllPlayers().map { it.getUUID() }

    /**
     * Returns true when both teams are empty, since all() on an empty list is true.
     */
    fun allPlayersReady(): Boolean = getAllPlayers().all { it.isReady }

    fun isSeriesOver(): Boolean = team1Wins >= bestOf.winsNeeded || team2Wins >= bestOf.winsNeeded

    /**
     * Team 1 is checked first, so it is returned if both reach the threshold; with winsNeeded 2
     * and score 2 - 1 the result is 1.
     */
    fun getWinningTeam(): Int? = when {
        team1Wins >= bestOf.winsNeeded -> 1
        team2Wins >= bestOf.winsNeeded -> 2
        else -> null
    }

    fun getScoreString(): String = "$team1Wins - $team2Wins"

    fun isInTeam1(playerId: UUID): Boolean = team1.any { it.getUUID() == playerId }

    fun isInTeam2(playerId: UUID): Boolean = team2.any { it.getUUID() == playerId }

    fun getPlayerTeam(playerId: UUID): Int? = when {
        isInTeam1(playerId) -> 1
        isInTeam2(playerId) -> 2
        else -> null
    }
}
