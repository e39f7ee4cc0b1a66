package com.evtator.pokemonleague.config

import kotlinx.serialization.Serializable

/**
 * Represents an item reward with ID and quantity
 */
@Serializable
data class ItemReward(
    val item: String,
    val count: Int
)
