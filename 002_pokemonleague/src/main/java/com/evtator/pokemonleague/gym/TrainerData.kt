/*
 * Serializable trainer record with no defaults, so decoding fails whenever any field is missing.
 */
package com.evtator.pokemonleague.gym

import kotlinx.serialization.Serializable

@Serializable
data class TrainerData(
    val name: String,
    val title: String,
    val level: Int,
    val skill: Int,
    val npcSkin: String,
    val pokemon: List<String>,
)
