// Stand-in for Cobblemon's PokemonEntity: a Pokémon sent out into the world.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.concurrent.CompletableFuture
import net.minecraft.class_1309
import net.minecraft.class_1937

class PokemonEntity(world: class_1937, val pokemon: Pokemon) : class_1309(world) {
    /** Sends the Pokémon back into its ball; the stand-in has no animation, so it is back at once. */
    fun recallWithAnimation(): CompletableFuture<Pokemon> {
        pokemon.recall()
        return CompletableFuture.completedFuture(pokemon)
    }
}
