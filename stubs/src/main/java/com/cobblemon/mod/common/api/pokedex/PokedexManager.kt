// Stand-in for Cobblemon's PokedexManager: the species a player has seen and caught.
package com.cobblemon.mod.common.api.pokedex

import com.cobblemon.mod.common.pokemon.Species
import java.util.UUID

class PokedexManager(val uuid: UUID) {
    val seen = mutableSetOf<String>()
    val caught = mutableSetOf<String>()

    fun catchSpecies(species: Species) {
        seen += species.showdownId()
        caught += species.showdownId()
    }

    fun encounter(species: Species) {
        seen += species.showdownId()
    }

    fun <T> getGlobalCalculatedValue(calculator: GlobalPokedexValueCalculator<T>): T = calculator.calculate(this)
}

/** A value computed over a whole Pokédex. */
interface GlobalPokedexValueCalculator<T> {
    fun calculate(manager: PokedexManager): T
}

/** The number of species caught. */
object CaughtCount : GlobalPokedexValueCalculator<Int> {
    override fun calculate(manager: PokedexManager): Int = manager.caught.size
}

/** The number of species seen, the caught ones included. */
object SeenCount : GlobalPokedexValueCalculator<Int> {
    override fun calculate(manager: PokedexManager): Int = manager.seen.size
}
