// Stand-in for Cobblemon's battle actors: who fights in a battle, with their battle Pokémon.
package com.cobblemon.mod.common.api.battles.model.actor

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.battles.ai.BattleAI
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.util.battleLang
import java.util.UUID
import net.minecraft.class_1309
import net.minecraft.class_243
import net.minecraft.class_5250

enum class ActorType { PLAYER, NPC, WILD }

abstract class BattleActor(val uuid: UUID, val pokemonList: MutableList<BattlePokemon>) {
    lateinit var battle: PokemonBattle

    abstract val type: ActorType

    /** The players this actor stands for. */
    open val playerUUIDs: Iterable<UUID> get() = emptyList()

    abstract fun getName(): class_5250

    /** Whether the battle waits for this actor's choice; the stand-in engine asks none. */
    var mustChoose = false

    /** The actions this actor has chosen for the turn. */
    val responses = mutableListOf<String>()

    /** What Showdown last asked of this actor. */
    var request: com.cobblemon.mod.common.battles.ShowdownActionRequest? = null

    open fun nameOwned(name: String): class_5250 = battleLang("owned_pokemon", getName(), name)
}

/** An actor played by the battle AI. */
abstract class AIBattleActor(uuid: UUID, pokemonList: List<BattlePokemon>, val battleAI: BattleAI) :
    BattleActor(uuid, pokemonList.toMutableList())

/** An actor that stands for an entity in the world. */
interface EntityBackedBattleActor<T : class_1309> {
    val entity: T?
    val initialPos: class_243?
}
