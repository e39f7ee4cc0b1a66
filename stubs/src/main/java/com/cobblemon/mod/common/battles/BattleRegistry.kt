// Stand-in for Cobblemon's BattleRegistry: starts battles (recorded and printed; there is no battle engine) and finds them.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent
import java.util.UUID
import net.minecraft.class_3222

object BattleRegistry {
    private val battles = mutableListOf<PokemonBattle>()

    @JvmStatic
    @JvmOverloads
    fun startBattle(format: BattleFormat, side1: BattleSide, side2: BattleSide, silent: Boolean = false): BattleStartResult {
        val errors = ErroredBattleStart()
        for (actor in side1.actors.toList() + side2.actors.toList()) {
            for (uuid in actor.playerUUIDs) {
                if (getBattleByParticipatingPlayerId(uuid) != null) errors.errors += BattleStartError("$uuid is already in a battle")
            }
            if (actor.pokemonList.none { it.effectedPokemon.currentHealth > 0 }) {
                errors.errors += BattleStartError("${actor.getName().string} has no Pokémon able to battle")
            }
        }
        if (errors.errors.isNotEmpty()) return errors
        val battle = PokemonBattle(format, side1, side2)
        battle.actors.forEach { it.battle = battle }
        val pre = BattleStartedPreEvent(battle)
        CobblemonEvents.BATTLE_STARTED_PRE.post(pre)
        if (pre.isCanceled) return ErroredBattleStart(mutableSetOf(BattleStartError("The battle was cancelled")))
        battles += battle
        battle.started = true
        standin.Out.line("[battle] started (${format.battleType}${if (format.ruleSet.isEmpty()) "" else ", " + format.ruleSet.joinToString()}): ${battle.describe()}")
        CobblemonEvents.BATTLE_STARTED_POST.post(BattleStartedPostEvent(battle))
        return SuccessfulBattleStart(battle)
    }

    @JvmStatic
    fun getBattle(id: UUID): PokemonBattle? = battles.firstOrNull { it.battleId == id }

    @JvmStatic
    fun getBattleByParticipatingPlayer(player: class_3222): PokemonBattle? = getBattleByParticipatingPlayerId(player.method_5667())

    @JvmStatic
    fun getBattleByParticipatingPlayerId(uuid: UUID): PokemonBattle? = battles.firstOrNull { b -> b.playerUUIDs.contains(uuid) }

    /** The running battle one of whose actors has this name (a player's or an NPC's). */
    @JvmStatic
    fun getBattleByActorName(name: String): PokemonBattle? =
        battles.firstOrNull { b -> b.actors.any { it.getName().string.equals(name, ignoreCase = true) } }

    fun closeBattle(battle: PokemonBattle) {
        battles.remove(battle)
    }
}
