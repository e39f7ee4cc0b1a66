/*
 * Names the three bracket sides: winners, losers and the grand final.
 */
package com.evtator.pokemonleague.tournament

enum class BracketType {
    WINNER,
    LOSER,
    GRAND_FINAL
}
