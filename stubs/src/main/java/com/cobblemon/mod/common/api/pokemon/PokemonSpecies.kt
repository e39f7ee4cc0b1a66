// Stand-in for Cobblemon's PokemonSpecies registry: the species this stand-in knows.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Species

object PokemonSpecies {
    val species: List<Species> = listOf(
        "Bulbasaur" to 1, "Ivysaur" to 2, "Venusaur" to 3, "Charmander" to 4, "Charmeleon" to 5, "Charizard" to 6,
        "Squirtle" to 7, "Wartortle" to 8, "Blastoise" to 9, "Caterpie" to 10, "Pidgey" to 16, "Rattata" to 19,
        "Pikachu" to 25, "Raichu" to 26, "Zubat" to 41, "Abra" to 63, "Machop" to 66, "Geodude" to 74,
        "Gastly" to 92, "Gengar" to 94, "Onix" to 95, "Magikarp" to 129, "Gyarados" to 130, "Lapras" to 131,
        "Ditto" to 132, "Eevee" to 133, "Vaporeon" to 134, "Jolteon" to 135, "Flareon" to 136, "Snorlax" to 143,
        "Dratini" to 147, "Dragonite" to 149, "Mewtwo" to 150, "Mew" to 151, "Chikorita" to 152, "Cyndaquil" to 155,
        "Totodile" to 158, "Tyranitar" to 248, "Garchomp" to 445, "Lucario" to 448
    ).map { (name, number) -> Species(name, number) }

    fun getByName(name: String): Species? = species.firstOrNull { it.showdownId() == name.lowercase() }

    fun getByPokedexNumber(number: Int): Species? = species.firstOrNull { it.nationalPokedexNumber == number }
}
