package com.evtator.pokemonleague.gym

import com.evtator.pokemonleague.config.Position
import kotlinx.serialization.Serializable

/**
 * Complete gym data structure for storage and management.
 * Contains all information about a gym's trainers, rewards, and configuration.
 */
@Serializable
data class GymData(
    /** Unique gym identifier */
    val gymId: String,

    /** Gym number/order in the league */
    val gymNumber: Int,

    /** Full display name of the gym */
    val gymName: String,

    /** Gym type */
    val type: String,

    /** Gym leader's name */
    val championName: String,

    /** Badge ID given as reward */
    val badgeId: String,

    /** Display name of the badge */
    val badgeName: String,

    /** Entry fee in currency */
    val entryFee: Int,

    /** Required badge ID to challenge this gym, or null if none */
    val requiredBadge: String?,

    /** Player spawn position in the arena */
    var playerSpawnPosition: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),

    /** Gym leader NPC spawn position */
    var npcSpawnPosition: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),

    /** Lobby spawn position */
    var lobbyPosition: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),

    /** HUD anchor position */
    var hudPosition: Position? = null,

    /** Victory rewards */
    val rewards: GymRewards = GymRewards(),

    /** List of regular trainers */
    val trainers: List<TrainerData> = emptyList(),

    /** Gym leader Champion */
    val champion: TrainerData = TrainerData(
        "Champion",
        "Champion",
        50,
        4,
        "minecraft:player",
        emptyList()
    )
)
