// Stand-in for Cobblemon's NPCPartyStore: the six party slots of an NPC.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.cobblemon.mod.common.pokemon.Pokemon

class NPCPartyStore(val npc: NPCEntity) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(6)

    operator fun set(slot: Int, pokemon: Pokemon) {
        slots[slot] = pokemon
    }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()
}
