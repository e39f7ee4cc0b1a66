package com.evtator.pokemonleague.duel

import kotlinx.serialization.Serializable

/**
 * Where the duel leaderboard HUD stands: a world and coordinates, with no facing.
 */
@Serializable
data class DuelHudPosition(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double
)
