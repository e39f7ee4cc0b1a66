/*
 * Holds one league stage's serializable settings: champion, level, skill, rewards, team list, and
 * player and NPC spawn points, with a default NPC skin.
 */
package com.evtator.pokemonleague.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class StageConfig(
    val stageNumber: Int,
    val championName: String,
    val type: String,
    val level: Int,
    val skill: Int,
    val npcSkin: String = "cobblemon:standard",
    val rewards: RewardConfig,
    val playerSpawnPosition: Position,
    val npcSpawnPosition: Position,
    val pokemon: List<String>
) {
    /**
     * Read-only alias that returns playerSpawnPosition on every access, so it holds no separate
     * value.
     */
    @Transient
    val spawnPosition: Position
        get() = playerSpawnPosition
}
