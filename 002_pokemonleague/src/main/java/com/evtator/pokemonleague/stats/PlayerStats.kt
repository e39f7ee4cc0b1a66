/*
 * Serializable per-player league record: the record methods count attempts, failures and successes
 * separately, keep the best stage on failure and set it to 7 on success.
 */
package com.evtator.pokemonleague.stats

import kotlinx.serialization.Serializable

@Serializable
data class PlayerStats(
    val playerId: String,
    var playerName: String,
    var totalAttempts: Int = 0,
    var failedRuns: Int = 0,
    var successfulRuns: Int = 0,
    var highestStageReached: Int = 0
) {
    fun recordAttempt() {
        totalAttempts++
    }

    /**
     * Keeps the maximum, so a failure at stage 3 after a best of 5 leaves 5.
     */
    fun recordFailure(stageReached: Int) {
        failedRuns++
        if (stageReached > highestStageReached) {
            highestStageReached = stageReached
        }
    }

    fun recordSuccess() {
        successfulRuns++
        highestStageReached = 7
    }
}
