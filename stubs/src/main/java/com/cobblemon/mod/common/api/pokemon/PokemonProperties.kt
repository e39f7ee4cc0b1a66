// Stand-in for Cobblemon's PokemonProperties: a species and key=value properties such as level=50, parsed from text.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class PokemonProperties {
    var species: String? = null
    var level: Int? = null

    fun create(): Pokemon {
        val name = species ?: throw IllegalArgumentException("No species given")
        // A form such as lycanroc-dusk is the species before the dash
        val found = PokemonSpecies.getByName(name) ?: PokemonSpecies.getByName(name.substringBefore('-'))
            ?: throw IllegalArgumentException("Unknown species: $name")
        return Pokemon(found, level ?: 10)
    }

    companion object {
        @JvmStatic
        fun parse(text: String): PokemonProperties {
            val properties = PokemonProperties()
            val words = mutableListOf<String>()
            for (part in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val eq = part.indexOf('=')
                if (eq < 0) words += part
                else when (part.substring(0, eq).lowercase()) {
                    "species" -> properties.species = part.substring(eq + 1)
                    "level", "lvl" -> properties.level = part.substring(eq + 1).toIntOrNull()
                }
            }
            // The words that are not key=value name the species, as in "mr. mime"
            if (words.isNotEmpty()) properties.species = words.joinToString(" ")
            return properties
        }
    }
}
