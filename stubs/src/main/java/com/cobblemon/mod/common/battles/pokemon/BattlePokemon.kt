// Stand-in for Cobblemon's BattlePokemon: a Pokémon in battle, either the owner's own or a copy.
package com.cobblemon.mod.common.battles.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class BattlePokemon(val originalPokemon: Pokemon, val effectedPokemon: Pokemon) {
    companion object {
        /** The player's own Pokémon fights: what it suffers stays. */
        @JvmStatic
        fun playerOwned(pokemon: Pokemon) = BattlePokemon(pokemon, pokemon)

        /** A copy fights: the original is left as it was. */
        @JvmStatic
        fun safeCopyOf(pokemon: Pokemon) = BattlePokemon(pokemon, pokemon.copy())
    }
}
