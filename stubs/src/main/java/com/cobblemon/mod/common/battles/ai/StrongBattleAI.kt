// Stand-in for Cobblemon's battle AIs; the stand-in battle has no turns, so an AI only holds its skill.
package com.cobblemon.mod.common.battles.ai

interface BattleAI

class StrongBattleAI(val skill: Int) : BattleAI
