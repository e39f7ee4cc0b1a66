package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

// Reward settings for league play. Every field has a default, so fields missing from the
// serialized form fall back to these values.
@Serializable
data class LeagueRewardsConfig(
    val entryFee: Int = 5000,
    val stageVictoryRewards: List<Int> = listOf(1_000, 1_200, 1_500, 2_000, 2_500, 3_000, 20_000),
    val completionBonus: Int = 10_000,
)
