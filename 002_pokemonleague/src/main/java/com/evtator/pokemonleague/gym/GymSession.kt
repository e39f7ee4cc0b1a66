package com.evtator.pokemonleague.gym

import java.time.Instant
import java.util.UUID

/**
 * Runtime state tracking a player's progress through a gym.
 */
data class GymSession(
    val playerId: UUID,
    val playerName: String,
    val gymId: String,
    val gymData: GymData,
    val startTime: Instant = Instant.now(),
    var currentPhase: Int = 1,  // 1-3 for trainers, 4 for champion
    var isInBattle: Boolean = false,
    var healedBeforeChampion: Boolean = false,
    var currentTrainerNpcId: UUID? = null
) {
    /**
     * Checks if player is currently on trainer phase (not champion)
     */
    fun isTrainerPhase(): Boolean = currentPhase in 1..3

    /**
     * Checks if player is currently on champion phase
     */
    fun isChampionPhase(): Boolean = currentPhase == 4

    /**
     * Gets the current trainer data based on phase
     */
    fun getCurrentTrainer(): TrainerData? {
        return when {
            // Phases 1-3 map to trainer indices 0-2; getOrNull yields null if the gym lists fewer
            // trainers than the phase needs.
            currentPhase in 1..3 -> gymData.trainers.getOrNull(currentPhase - 1)
            currentPhase == 4 -> gymData.champion
            else -> null
        }
    }

    /**
     * Gets total number of phases (trainers + champion)
     */
    fun getTotalPhases(): Int = 4

    /**
     * Gets elapsed time in milliseconds
     */
    fun getElapsedTimeMs(): Long {
        return Instant.now().toEpochMilli() - startTime.toEpochMilli()
    }

    /**
     * Gets formatted elapsed time (MM:SS)
     */
    fun getFormattedElapsedTime(): String {
        // Integer division drops partial seconds, so 1999 ms shows as 00:01.
        val totalSeconds = getElapsedTimeMs() / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // Minutes are not wrapped into hours: 3725 seconds formats as "62:05".
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Gets a status string for display
     */
    fun getProgressString(): String {
        return "Phase $currentPhase/${getTotalPhases()}"
    }

    /**
     * Checks if this is the final trainer (last one before champion)
     */
    fun isLastTrainerBeforeChampion(): Boolean = currentPhase == 3

    /**
     * Advances to next phase
     */
    fun advancePhase(): Boolean {
        // Phase stops at 4, so calling this during the champion phase returns false and leaves the
        // phase unchanged.
        return if (currentPhase < getTotalPhases()) {
            currentPhase++
            true
        } else {
            false
        }
    }
}
