// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle.
package com.cobblemon.mod.common.battles.actor

import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.util.server
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_5250

class PlayerBattleActor(uuid: UUID, pokemonList: List<BattlePokemon>) : BattleActor(uuid, pokemonList.toMutableList()) {
    override val type = ActorType.PLAYER

    override val playerUUIDs: Iterable<UUID> get() = listOf(uuid)

    override fun getName(): class_5250 {
        val player = server()?.method_3760()?.method_14602(uuid)
        return class_2561.method_43470(player?.name() ?: uuid.toString())
    }
}
