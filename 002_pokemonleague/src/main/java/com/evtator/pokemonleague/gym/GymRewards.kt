package com.evtator.pokemonleague.gym

import kotlinx.serialization.Serializable

/**
 * Rewards given upon gym completion.
 */
@Serializable
data class GymRewards(
    val credits: Int = 1000,
    val items: List<ItemReward> = emptyList()
)
