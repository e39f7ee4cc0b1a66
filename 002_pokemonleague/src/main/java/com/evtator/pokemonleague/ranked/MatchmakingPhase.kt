/*
 * Lists the three matchmaking phases, each with a French label shown to players.
 */
package com.evtator.pokemonleague.ranked

/**
 * Phase de matchmaking
 */
enum class MatchmakingPhase(val displayName: String) {
    ELO_MATCHING("Recherche par ELO"),
    LEVEL_MATCHING("Recherche par niveau"),
    FCFS("Premier arrive")
}
