/*
 * Tracks one tournament entry of one or more players, with their saved starting position and
 * double-elimination progress that recordLoss advances.
 */
package com.evtator.pokemonleague.tournament

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TournamentParticipant(
    val participantId: String,
    val playerIds: List<String>,  // List of UUID strings (1+ players)
    val playerNames: List<String>,  // Display names
    val displayName: String,  // Combined name for display
    val originalWorld: String,
    val originalX: Double,
    val originalY: Double,
    val originalZ: Double,
    val originalYaw: Float,
    val originalPitch: Float,
    var losses: Int = 0,
    var isEliminated: Boolean = false,
    var currentBracket: BracketType = BracketType.WINNER,
    var seed: Int = 0,
    var finalPlacement: Int? = null
) {
    /**
     * UUID.fromString throws IllegalArgumentException if any stored id is malformed.
     */
    fun getUUIDs(): List<UUID> = playerIds.map { UUID.fromString(it) }

    /**
     * Throws if playerIds is empty.
     */
    fun getPrimaryUUID(): UUID = UUID.fromString(playerIds[0])

    // First loss drops to the loser bracket, second loss eliminates
    fun recordLoss(): Boolean {
        losses++
        if (losses >= 2) {
            isEliminated = true
        }
        // Only the first loss switches bracket, so a third call leaves LOSER unchanged.
        if (losses == 1) {
            currentBracket = BracketType.LOSER
        }
        // For example, the second call returns true.
        return isEliminated
    }
}
