/*
 * Stores an arena's two player spawns and a configured flag. Each setter replaces one spawn and
 * then recomputes the flag, so the flag only stays current when spawns change through these
 * setters.
 */
package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.config.Position
import kotlinx.serialization.Serializable

// 专门用于比赛的竞技场配置
@Serializable
data class TournamentArena(
    val arenaId: String,
    var player1Spawn: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),
    var player2Spawn: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),
    var isConfigured: Boolean = false
) {
    fun setPlayer1Position(position: Position) {
        player1Spawn = position
        checkConfigured()
    }

    fun setPlayer2Position(position: Position) {
        player2Spawn = position
        checkConfigured()
    }

    private fun checkConfigured() {
        // An x of exactly 0.0 counts as unset, so a spawn placed at x 0.0 leaves the arena
        // unconfigured.
        isConfigured = player1Spawn.x != 0.0 && player2Spawn.x != 0.0
    }
}
