/*
 * Groups one queue mode with the queue entries of the two opposing teams.
 */
package com.evtator.pokemonleague.ranked

data class MatchResult(
    val mode: QueueMode,
    val team1: List<QueueEntry>,
    val team2: List<QueueEntry>
)
