package com.evtator.pokemonleague.battle

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor
import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor
import com.cobblemon.mod.common.battles.ai.StrongBattleAI
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.util.battleLang
import java.util.UUID
import net.minecraft.class_1309
import net.minecraft.class_243
import net.minecraft.class_2561
import net.minecraft.class_5250

/**
 * Acteur de combat pour un champion NPC.
 * AI forte pour les combats de champion.
 *
 * @param championName Nom du champion pour l'affichage
 * @param championEntity L'entité champion dans le monde
 * @param uuid UUID de l'acteur
 * @param pokemonList Équipe Pokémon du champion
 * @param skill Niveau de compétence de l'AI
 */
class ChampionBattleActor(
    private val championName: String,
    private val championEntity: class_1309,
    uuid: UUID,
    pokemonList: List<BattlePokemon>,
    skill: Int
) : AIBattleActor(uuid, pokemonList, StrongBattleAI(skill)), EntityBackedBattleActor<class_1309> {

    /**
     * The battle uses this as the actor's entity. It is the same object passed in as
     * championEntity, so both names always refer to one entity.
     */
    override val entity: class_1309 = championEntity

    override val type: ActorType = ActorType.NPC

    /** Position du champion au début du combat */
    override val initialPos: class_243 = championEntity.method_19538()

    /**
     * Built again on every call from championName. nameOwned reuses it, so labels for the
     * champion's Pokémon show the same name.
     */
    override fun getName(): class_5250 {
        return class_2561.method_43470(championName)
    }

    override fun nameOwned(name: String): class_5250 {
        return battleLang("owned_pokemon", getName(), name)
    }
}
