// Stand-in for Cobblemon's Pokemon: a species at a level, with its health.
package com.cobblemon.mod.common.pokemon

import java.util.UUID

class Pokemon(var species: Species, var level: Int) {
    var uuid: UUID = UUID.randomUUID()
    val maxHealth: Int get() = 10 + level * 2
    var currentHealth: Int = 10 + level * 2

    fun isFainted(): Boolean = currentHealth <= 0

    fun heal() {
        currentHealth = maxHealth
    }

    fun copy(): Pokemon = Pokemon(species, level).also { it.currentHealth = currentHealth }

    override fun toString(): String = "${species.name} (level $level)"
}
