/*
 * Serializable item reward whose count falls back to one when decoding input leaves it out.
 */
package com.evtator.pokemonleague.gym

import kotlinx.serialization.Serializable

@Serializable
data class ItemReward(
    val item: String,
    val count: Int = 1,
)
