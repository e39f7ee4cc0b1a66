// Stand-in for Cobblemon's BattleSide: the actors on one side of a battle.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor

class BattleSide(vararg val actors: BattleActor)
