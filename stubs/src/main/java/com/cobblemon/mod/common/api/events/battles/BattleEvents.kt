// Stand-in for Cobblemon's battle events: a battle about to start (cancelable), started, won, fled.
package com.cobblemon.mod.common.api.events.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor

class BattleStartedPreEvent(val battle: PokemonBattle) {
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}

class BattleStartedPostEvent(val battle: PokemonBattle)

class BattleVictoryEvent(
    val battle: PokemonBattle,
    val winners: List<BattleActor>,
    val losers: List<BattleActor>,
    val wasWildCapture: Boolean
)

class BattleFledEvent(val battle: PokemonBattle, val player: PlayerBattleActor)
