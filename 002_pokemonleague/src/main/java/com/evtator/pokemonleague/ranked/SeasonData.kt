/*
 * Tracks a numbered ranked season as a start timestamp plus a fixed length, one week by default;
 * end checks and countdowns compare the wall clock with start plus duration, and startNewSeason
 * restarts that window from now.
 */
package com.evtator.pokemonleague.ranked

import kotlinx.serialization.Serializable

@Serializable
data class SeasonData(
    var currentSeason: Int = 1,
    var seasonStartTime: Long = System.currentTimeMillis(),
    val seasonDurationMs: Long = 7L * 24 * 60 * 60 * 1000 // 1 semaine
) {
    fun hasSeasonEnded(): Boolean {
        return System.currentTimeMillis() >= (seasonStartTime + seasonDurationMs)
    }

    fun getRemainingTimeMs(): Long {
        val endTime = seasonStartTime + seasonDurationMs
        return maxOf(0, endTime - System.currentTimeMillis())
    }

    /**
     * Example: 90,061,000 ms left gives 1 day, 1 h and 1 m, shown as "1j 1h 1m"; under one hour
     * only minutes show, and seconds are always dropped.
     */
    fun getRemainingTimeFormatted(): String {
        val remainingMs = getRemainingTimeMs()
        val days = remainingMs / (24 * 60 * 60 * 1000)
        val hours = (remainingMs % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        val minutes = (remainingMs % (60 * 60 * 1000)) / (60 * 1000)

        return when {
            days > 0 -> "${days}j ${hours}h ${minutes}m"
            hours > 0 -> "${hours}h ${minutes}m"
            else -> "${minutes}m"
        }
    }

    fun startNewSeason() {
        currentSeason++
        seasonStartTime = System.currentTimeMillis()
    }
}
