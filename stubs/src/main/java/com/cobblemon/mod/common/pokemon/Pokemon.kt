// Stand-in for Cobblemon's Pokemon: a species at a level, with its health.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_1297

class Pokemon(var species: Species, var level: Int) {
    var uuid: UUID = UUID.randomUUID()
    val maxHealth: Int get() = 10 + level * 2
    var currentHealth: Int = 10 + level * 2
    /** The player whose party holds it, null for an NPC's or a wild one. */
    var ownerUUID: UUID? = null
    /** Its entity while it is sent out into the world. */
    var entity: PokemonEntity? = null
    /** The item it holds. */
    var heldItem: net.minecraft.class_1799 = net.minecraft.class_1799.field_8037

    /** Takes its entity out of the world. */
    fun recall() {
        entity?.method_5650(class_1297.class_5529.field_26999)
        entity = null
    }

    fun isFainted(): Boolean = currentHealth <= 0

    fun heal() {
        currentHealth = maxHealth
    }

    fun copy(): Pokemon = Pokemon(species, level).also { it.currentHealth = currentHealth }

    override fun toString(): String = "${species.name} (level $level)"
}
