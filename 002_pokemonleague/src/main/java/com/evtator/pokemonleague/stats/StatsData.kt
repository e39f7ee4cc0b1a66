/*
 * Serializable root of the stats file, mapping player ID strings to stats.
 */
package com.evtator.pokemonleague.stats

import kotlinx.serialization.Serializable

@Serializable
data class StatsData(
    val players: MutableMap<String, PlayerStats> = mutableMapOf()
)
