/*
 * Serializable record of a duel participant: id, name, original world coordinates and facing, plus
 * a mutable ready flag and win count.
 */
package com.evtator.pokemonleague.duel

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DuelPlayer(
    val playerId: String,
    val playerName: String,
    val originalWorld: String,
    val originalX: Double,
    val originalY: Double,
    val originalZ: Double,
    val originalYaw: Float,
    val originalPitch: Float,
    var isReady: Boolean = false,
    var winsCount: Int = 0
) {
    /**
     * Parses playerId on each call; UUID.fromString throws IllegalArgumentException when it is not
     * in UUID form.
     */
    fun getUUID(): UUID = UUID.fromString(playerId)
}
