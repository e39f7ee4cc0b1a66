/*
 * Serializable reward pairing a credit amount with item rewards, unvalidated on construction.
 */
package com.evtator.pokemonleague.config

import kotlinx.serialization.Serializable

@Serializable
data class RewardConfig(
    val credits: Int,
    val items: List<ItemReward>
)
