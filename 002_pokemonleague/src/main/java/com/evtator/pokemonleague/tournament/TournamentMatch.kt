/*
 * Holds one bracket match's participants, arena, series score and result. Every derived flag is
 * recomputed on each read from the mutable fields. Readiness and bye status depend on which
 * participant slots are filled. The series ends once either side's win count reaches the wins
 * needed for the chosen best-of format.
 */
package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.duel.BestOf
import java.util.UUID

data class TournamentMatch(
    val matchId: UUID = UUID.randomUUID(),
    val roundNumber: Int,
    val bracketType: BracketType,
    val matchIndex: Int, // Position within round
    var participant1: TournamentParticipant? = null,
    var participant2: TournamentParticipant? = null,
    var arenaId: String? = null,
    var state: MatchState = MatchState.PENDING,
    var bestOf: BestOf = BestOf.BO1,
    var participant1Wins: Int = 0,
    var participant2Wins: Int = 0,
    var currentGame: Int = 1,
    var winner: TournamentParticipant? = null,
    var loser: TournamentParticipant? = null,
    // Disconnect tracking
    var disconnectedPlayerId: UUID? = null,
    var disconnectTime: Long? = null,
    // Timestamps
    val createdAt: Long = System.currentTimeMillis()
) {
    val isReady: Boolean get() = participant1 != null && participant2 != null

    /**
     * True only when exactly one slot is filled, so a match with both slots empty is neither ready
     * nor a bye.
     */
    val isBye: Boolean get() = (participant1 != null && participant2 == null) ||
                                (participant1 == null && participant2 != null)

    val isComplete: Boolean get() = state == MatchState.COMPLETED

    val requiredWins: Int get() = bestOf.winsNeeded

    /**
     * Either side reaching requiredWins ends the series, and a count that goes past it still
     * counts as over.
     */
    val isSeriesOver: Boolean get() = participant1Wins >= requiredWins || participant2Wins >= requiredWins

    val scoreString: String get() = "$participant1Wins - $participant2Wins"

    // Get all player UUIDs in this match
    fun getAllPlayerIds(): List<UUID> {
        val ids = mutableListOf<UUID>()
        // Participant1's UUIDs come first, each filled slot adds all UUIDs its participant
        // returns, and an empty slot adds none.
        participant1?.getUUIDs()?.let { ids.addAll(it) }
        participant2?.getUUIDs()?.let { ids.addAll(it) }
        return ids
    }

    // Get match display name
    fun getMatchDisplayName(): String {
        val p1Name = participant1?.displayName ?: "TBD"
        val p2Name = participant2?.displayName ?: "TBD"
        return "$p1Name vs $p2Name"
    }

    // Get round display (e.g., "Winner R1", "Loser R2", "Grand Final")
    fun getRoundDisplayName(): String {
        return when (bracketType) {
            BracketType.WINNER -> "Winner R$roundNumber"
            BracketType.LOSER -> "Loser R$roundNumber"
            BracketType.GRAND_FINAL -> "Grand Final"
        }
    }
}
