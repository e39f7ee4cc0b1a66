// Stand-in for Cobblemon's PokemonBattle: two sides of actors. There are no turns: the console's `win` and `flee` end it.
package com.cobblemon.mod.common.api.battles.model

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import java.util.UUID

class PokemonBattle(val format: BattleFormat, val side1: BattleSide, val side2: BattleSide) {
    val battleId: UUID = UUID.randomUUID()
    var started = false
    var ended = false

    val sides: List<BattleSide> get() = listOf(side1, side2)

    val actors: Iterable<BattleActor> get() = side1.actors.toList() + side2.actors.toList()

    val playerUUIDs: Iterable<UUID> get() = actors.flatMap { it.playerUUIDs }

    /** Ends the battle with no winner. */
    fun end() {
        if (ended) return
        ended = true
        BattleRegistry.closeBattle(this)
        standin.Out.line("[battle] ended: " + describe())
    }

    fun describe(): String =
        side1.actors.joinToString(" & ") { it.getName().string } + " vs " + side2.actors.joinToString(" & ") { it.getName().string }

    /** The turn under way; the stand-in has no battle engine to advance it. */
    var turn = 1

    /** Once no actor must still choose, the actions they chose go to Showdown. */
    fun checkForInputDispatch() {
        if (actors.any { it.mustChoose }) return
        for ((index, actor) in actors.withIndex()) {
            if (actor.responses.isEmpty()) continue
            com.cobblemon.mod.common.battles.runner.ShowdownService.service.send(battleId, arrayOf(">p${index + 1} " + actor.responses.joinToString(", ")))
            actor.responses.clear()
        }
    }
}
