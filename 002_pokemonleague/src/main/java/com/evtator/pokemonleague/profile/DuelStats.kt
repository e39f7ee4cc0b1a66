/*
 * Per-player duel counters, overall and split by 1v1 and 2v2, plus streaks and the last duel time;
 * getWinRate derives a percentage.
 */
package com.evtator.pokemonleague.profile

import kotlinx.serialization.Serializable

/**
 * Statistiques de duel (PvP) d'un joueur.
 */
@Serializable
data class DuelStats(
    var wins: Int = 0,
    var losses: Int = 0,
    var wins1v1: Int = 0,
    var losses1v1: Int = 0,
    var wins2v2: Int = 0,
    var losses2v2: Int = 0,
    var currentWinStreak: Int = 0,
    var bestWinStreak: Int = 0,
    var totalDuelsStarted: Int = 0,
    var lastDuelDate: Long? = null
) {
    /** Pourcentage de victoires, 0.0 sans duel joue. */
    fun getWinRate(): Double {
        // With 3 wins and 1 loss: 3.0 / 4 * 100 = 75.0.
        val total = wins + losses
        return if (total > 0) (wins.toDouble() / total) * 100 else 0.0
    }
}
