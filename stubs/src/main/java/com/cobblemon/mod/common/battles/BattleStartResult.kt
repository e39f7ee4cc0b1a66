// Stand-in for Cobblemon's battle start results: a battle, or the errors that stopped it.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle

sealed class BattleStartResult {
    open fun ifSuccessful(action: (PokemonBattle) -> Unit): BattleStartResult = this
    open fun ifErrored(action: (ErroredBattleStart) -> Unit): BattleStartResult = this
}

class SuccessfulBattleStart(val battle: PokemonBattle) : BattleStartResult() {
    override fun ifSuccessful(action: (PokemonBattle) -> Unit): BattleStartResult = also { action(battle) }
}

/** Why a battle could not start. */
class BattleStartError(val message: String) {
    override fun toString() = message
}

class ErroredBattleStart(val errors: MutableSet<BattleStartError> = mutableSetOf()) : BattleStartResult() {
    override fun ifErrored(action: (ErroredBattleStart) -> Unit): BattleStartResult = also { action(this) }
}
