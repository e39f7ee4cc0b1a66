/*
 * Holds serializable duel bet limits and a winner-takes-all flag, all defaulted.
 */
package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

/**
 * Defaults allow bets from 0 up to 100000.
 */
@Serializable
data class DuelRewardsConfig(
    // Duel bets
    val minBet: Int = 0,
    val maxBet: Int = 100000,
    val winnerTakesAll: Boolean = true
)
