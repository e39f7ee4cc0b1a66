/*
 * Serializable series formats, keyed by round number for the winner and loser sides, plus one
 * grand final format.
 */
package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.duel.BestOf

import kotlinx.serialization.Serializable

@Serializable
data class RoundFormats(
    val winnerBracket: MutableMap<Int, BestOf> = mutableMapOf(),
    val loserBracket: MutableMap<Int, BestOf> = mutableMapOf(),
    var grandFinal: BestOf = BestOf.BO3
) {
    /**
     * Rounds absent from either map fall back to BO1, while the grand final defaults to BO3.
     */
    fun getWinnerFormat(round: Int): BestOf = winnerBracket[round] ?: BestOf.BO1
    fun getLoserFormat(round: Int): BestOf = loserBracket[round] ?: BestOf.BO1
}
