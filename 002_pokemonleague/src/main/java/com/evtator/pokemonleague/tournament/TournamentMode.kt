/*
 * Tournament formats, each pairing a label with its players-per-team count.
 */
package com.evtator.pokemonleague.tournament

enum class TournamentMode(val displayName: String, val playersPerTeam: Int) {
    SINGLES_1V1("1v1", 1),
    DOUBLES_2V2("2v2", 2)
}
