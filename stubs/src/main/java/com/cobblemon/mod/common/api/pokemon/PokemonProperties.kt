// Stand-in for Cobblemon's PokemonProperties: a species and key=value properties such as level=50, parsed from text.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class PokemonProperties {
    var species: String? = null
    var level: Int? = null

    fun create(): Pokemon {
        val name = species ?: throw IllegalArgumentException("No species given")
        val found = PokemonSpecies.getByName(name) ?: throw IllegalArgumentException("Unknown species: $name")
        return Pokemon(found, level ?: 10)
    }

    companion object {
        @JvmStatic
        fun parse(text: String): PokemonProperties {
            val properties = PokemonProperties()
            for (part in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val eq = part.indexOf('=')
                if (eq < 0) properties.species = part
                else when (part.substring(0, eq).lowercase()) {
                    "species" -> properties.species = part.substring(eq + 1)
                    "level", "lvl" -> properties.level = part.substring(eq + 1).toIntOrNull()
                }
            }
            return properties
        }
    }
}
