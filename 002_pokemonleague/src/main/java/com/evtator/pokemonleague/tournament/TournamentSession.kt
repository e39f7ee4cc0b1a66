package com.evtator.pokemonleague.tournament

import kotlinx.serialization.Transient
import java.util.UUID

/**
 * Represents an active tournament session.
 */
data class TournamentSession(
    // Identity
    val tournamentId: UUID = UUID.randomUUID(),
    val name: String,
    val mode: TournamentMode,
    val creatorId: UUID,
    val creatorName: String,

    // Configuration
    val maxParticipants: Int = 32,
    val roundFormats: RoundFormats = RoundFormats(),
    val rewards: TournamentRewards = TournamentRewards(),
    @Transient
    var runtimeRewards: RuntimeRewards? = null,

    // State
    var state: TournamentState = TournamentState.CREATED,
    val participants: MutableList<TournamentParticipant> = mutableListOf(),
    @Transient
    var bracket: TournamentBracket? = null,
    @Transient
    val activeMatches: MutableMap<UUID, TournamentMatch> = mutableMapOf(),
    // 2v2: each team member's own registration entry, with the spot they return to
    @Transient
    val memberEntries: MutableMap<UUID, TournamentParticipant> = mutableMapOf(),

    // Timing
    val createdAt: Long = System.currentTimeMillis(),
    var registrationOpenedAt: Long? = null,
    var startedAt: Long? = null,
    var endedAt: Long? = null,

    // Results
    var firstPlace: TournamentParticipant? = null,
    var secondPlace: TournamentParticipant? = null,
    var thirdPlace: TournamentParticipant? = null
) {
    /**
     * Check if registration is currently open.
     */
    val isRegistrationOpen: Boolean
        get() = state == TournamentState.REGISTRATION

    /**
     * Check if tournament is in progress.
     */
    val isActive: Boolean
        get() = state == TournamentState.IN_PROGRESS

    /**
     * Get current participant count.
     */
    val participantCount: Int
        get() = participants.size

    /**
     * Check if tournament is full.
     */
    val isFull: Boolean
        get() = participants.size >= maxParticipants

    /**
     * Get minimum participants required to start: four entries, so four two-player teams in 2v2.
     */
    val minimumParticipants: Int
        get() = 4 * mode.playersPerTeam

    /**
     * Check if tournament has enough participants to start.
     */
    fun hasEnoughParticipants(): Boolean {
        // The threshold does not depend on maxParticipants.
        return participants.size >= minimumParticipants
    }

    /**
     * Find a participant by player UUID.
     */
    fun findParticipant(playerId: UUID): TournamentParticipant? {
        // Matches against every UUID a participant holds, so any member of a multi-player entry
        // finds it; the first matching entry in list order wins.
        return participants.find { playerId in it.getUUIDs() }
    }

    /**
     * Check if a player is registered in the tournament.
     */
    fun isPlayerRegistered(playerId: UUID): Boolean {
        return findParticipant(playerId) != null
    }

    /**
     * Get all player UUIDs (flattened).
     */
    fun getAllPlayerIds(): List<UUID> {
        // Can be longer than participantCount when an entry holds several players, and duplicates
        // are kept.
        return participants.flatMap { it.getUUIDs() }
    }

    /**
     * Get remaining participants (not eliminated).
     */
    fun getRemainingParticipants(): List<TournamentParticipant> {
        return participants.filter { !it.isEliminated }
    }

    /**
     * Get eliminated participants.
     */
    fun getEliminatedParticipants(): List<TournamentParticipant> {
        // Together with getRemainingParticipants this splits participants into two disjoint lists.
        return participants.filter { it.isEliminated }
    }

    /**
     * Get tournament status for display.
     */
    val statusString: String get() {
        // The when has no else branch, so adding a TournamentState fails to compile until it gets
        // a status string here.
        return when (state) {
            TournamentState.CREATED -> "Cree (inscription fermee)"
            // Counts participant entries, not individual players.
            TournamentState.REGISTRATION -> "Inscription ouverte (${participantCount}/${maxParticipants})"
            TournamentState.STARTING -> "Demarrage..."
            // Eliminated entries stay in participants, so this counts only the non-eliminated
            // ones.
            TournamentState.IN_PROGRESS -> "En cours (${getRemainingParticipants().size} restants)"
            TournamentState.CEREMONY -> "Ceremonie de fin"
            TournamentState.FINISHED -> "Termine"
        }
    }
}
