// Stand-in for Cobblemon's PokemonStoreManager: one party per player, kept while the server runs.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import java.util.UUID
import net.minecraft.class_3222

class PokemonStoreManager {
    private val parties = mutableMapOf<UUID, PlayerPartyStore>()

    fun getParty(player: class_3222): PlayerPartyStore = getParty(player.method_5667())

    fun getParty(uuid: UUID): PlayerPartyStore = parties.getOrPut(uuid) { PlayerPartyStore(uuid) }
}
