package com.evtator.pokemonleague.config

import kotlinx.serialization.Serializable

/**
 * Represents a 3D position with world coordinates
 */
@Serializable
data class Position(
    val world: String = "minecraft:overworld",
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float = 0f,
    val pitch: Float = 0f
)
