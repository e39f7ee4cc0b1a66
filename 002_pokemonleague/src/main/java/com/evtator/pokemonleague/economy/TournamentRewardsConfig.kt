/*
 * Holds tournament reward amounts as serializable data; keys missing from decoded input fall back
 * to these defaults.
 */
package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

@Serializable
data class TournamentRewardsConfig(
    val firstPlaceReward: Int = 50000,
    val secondPlaceReward: Int = 25000,
    val thirdPlaceReward: Int = 10000,
    val participationReward: Int = 1000,
    val matchWinBonus: Int = 500
)
