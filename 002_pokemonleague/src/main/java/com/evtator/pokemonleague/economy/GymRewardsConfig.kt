package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

/**
 * Config for gym rewards and bonuses
 */
@Serializable
data class GymRewardsConfig(
    val gymVictoryRewards: List<Int> = listOf(120000, 120000, 120000, 120000, 120000, 120000), // Per gym
    val allBadgesBonus: Int = 5000
)
