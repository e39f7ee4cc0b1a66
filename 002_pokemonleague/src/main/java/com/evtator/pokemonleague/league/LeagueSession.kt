package com.evtator.pokemonleague.league

import java.time.Instant
import java.util.UUID

/**
 * Session de ligue d'un joueur
 */
data class LeagueSession(
    val playerId: UUID,
    val playerName: String,
    val startTime: Instant = Instant.now(),
    var currentStage: Int = 1,
    var inBattle: Boolean = false,
    val earnedRewards: MutableList<StageReward> = mutableListOf()
) {
    /**
     * Calcule le total de credits gagnes dans cette session de ligue
     */
    fun totalCreditsEarned(): Int {
        return earnedRewards.sumOf { it.credits }
    }

    /**
     * Verifie si le joueur a termine la ligue
     */
    fun isComplete(): Boolean = currentStage > 7

    /**
     * Avance a l'etape suivante
     */
    fun advanceStage() {
        // Unbounded: calling this past stage 7 keeps incrementing, and isComplete() becomes true
        // once currentStage reaches 8.
        currentStage++
    }
}
