/*
 * Serializable reward entry: item id, count defaulting to one, optional NBT.
 */
package com.evtator.pokemonleague.tournament

import kotlinx.serialization.Serializable

@Serializable
data class TournamentRewardItem(
    val itemId: String,
    val count: Int = 1,
    val nbt: String? = null  // Optional NBT data
)
