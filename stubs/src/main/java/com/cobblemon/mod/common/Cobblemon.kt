// Stand-in for Cobblemon's main object: the player data (Pokédex) and the Pokémon storage (parties).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager
import com.cobblemon.mod.common.api.storage.player.PlayerDataManager

object Cobblemon {
    val playerDataManager = PlayerDataManager()
    val storage = PokemonStoreManager()
}
