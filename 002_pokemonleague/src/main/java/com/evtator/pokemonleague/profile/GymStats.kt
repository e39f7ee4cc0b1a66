/*
 * Holds one gym's attempt counters, run outcomes, timing and progress, serializable with
 * kotlinx.serialization.
 */
package com.evtator.pokemonleague.profile

import kotlinx.serialization.Serializable

/**
 * Every field but gymId has a default of zero or null, so only gymId must be supplied.
 */
@Serializable
data class GymStats(
    val gymId: String,
    var totalAttempts: Int = 0,
    var failedRuns: Int = 0,
    var successfulRuns: Int = 0,
    var fastestTime: Long? = null,
    var lastAttemptDate: Long? = null,
    var highestPhaseReached: Int = 0
)
