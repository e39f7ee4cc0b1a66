/*
 * One numbered round on a bracket side, holding a mutable match list that starts empty.
 */
package com.evtator.pokemonleague.tournament

data class BracketRound(
    val roundNumber: Int,
    val bracketType: BracketType,
    val matches: MutableList<TournamentMatch> = mutableListOf()
)
