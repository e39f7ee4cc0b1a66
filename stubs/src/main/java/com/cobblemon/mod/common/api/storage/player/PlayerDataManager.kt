// Stand-in for Cobblemon's player data store: each player's Pokédex.
package com.cobblemon.mod.common.api.storage.player

import com.cobblemon.mod.common.api.pokedex.PokedexManager
import java.util.UUID
import net.minecraft.class_3222

class PlayerDataManager {
    /**
     * Pokédexes live only in this map here, while Cobblemon saves each player's data.
     */
    private val pokedexes = mutableMapOf<UUID, PokedexManager>()

    fun getPokedexData(player: class_3222): PokedexManager = getPokedexData(player.method_5667())

    fun getPokedexData(uuid: UUID): PokedexManager = pokedexes.getOrPut(uuid) { PokedexManager(uuid) }
}
