package com.evtator.pokemonleague.profile

import kotlinx.serialization.Serializable

/**
 * Statistiques liées aux tournois.
 */
@Serializable
data class TournamentStats(
    var participations: Int = 0,
    var victories: Int = 0,
    var podiums: Int = 0,
    var lastTournamentDate: Long? = null
)
