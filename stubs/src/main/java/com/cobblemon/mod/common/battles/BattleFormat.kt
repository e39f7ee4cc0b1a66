// Stand-in for Cobblemon's BattleFormat: the battle type and its rule set.
package com.cobblemon.mod.common.battles

data class BattleFormat(val battleType: String, var ruleSet: Set<String> = emptySet()) {
    companion object {
        val GEN_9_SINGLES: BattleFormat get() = BattleFormat("singles")
        val GEN_9_DOUBLES: BattleFormat get() = BattleFormat("doubles")
        val GEN_9_MULTI: BattleFormat get() = BattleFormat("multi")
    }
}
