// Stand-in for Cobblemon's PlayerPartyStore: the six party slots of a player.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

class PlayerPartyStore(val playerUUID: UUID) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(6)

    /** Puts the Pokémon in the first free slot; false when the party is full. */
    fun add(pokemon: Pokemon): Boolean {
        val free = slots.indexOfFirst { it == null }
        if (free < 0) return false
        slots[free] = pokemon
        pokemon.ownerUUID = playerUUID
        return true
    }

    operator fun get(slot: Int): Pokemon? = slots.getOrNull(slot)

    fun size(): Int = slots.size

    fun heal() = forEach { it.heal() }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()
}
