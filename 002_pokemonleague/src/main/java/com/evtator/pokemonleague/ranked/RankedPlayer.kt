/*
 * Pairs a player's identity and rating with a saved world position and facing; the companion
 * factory builds one from a queue entry plus coordinates the caller supplies.
 */
package com.evtator.pokemonleague.ranked

import java.util.UUID

/**
 * Represents a player participating in a ranked battle,
 * with the location to return them to afterwards
 */
data class RankedPlayer(
    val playerId: UUID,
    val playerName: String,
    val elo: Int,
    val originalWorld: String,
    val originalX: Double,
    val originalY: Double,
    val originalZ: Double,
    val originalYaw: Float,
    val originalPitch: Float
) {
    companion object {
        /**
         * Id, name and elo are read from the entry once, here; the Int elo is a value copy, so
         * later rating changes don't reach this player.
         */
        fun fromQueueEntry(entry: QueueEntry, world: String, x: Double, y: Double, z: Double, yaw: Float, pitch: Float): RankedPlayer {
            return RankedPlayer(
                playerId = entry.playerId,
                playerName = entry.playerName,
                elo = entry.elo,
                originalWorld = world,
                originalX = x,
                originalY = y,
                originalZ = z,
                originalYaw = yaw,
                originalPitch = pitch
            )
        }
    }
}
