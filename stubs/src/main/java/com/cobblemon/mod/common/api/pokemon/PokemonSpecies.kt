// Stand-in for Cobblemon's PokemonSpecies registry: the species this stand-in knows.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Species

object PokemonSpecies {
    /**
     * Only the species listed here exist in this stub, so any other name or number gives null,
     * unlike Cobblemon, whose registry loads every species from its data.
     */
    val species: List<Species> = listOf(
        "Bulbasaur" to 1, "Ivysaur" to 2, "Venusaur" to 3, "Charmander" to 4, "Charmeleon" to 5, "Charizard" to 6,
        "Squirtle" to 7, "Wartortle" to 8, "Blastoise" to 9, "Caterpie" to 10, "Pidgey" to 16, "Rattata" to 19,
        "Pikachu" to 25, "Raichu" to 26, "Vulpix" to 37, "Ninetales" to 38, "Zubat" to 41, "Oddish" to 43,
        "Gloom" to 44, "Vileplume" to 45, "Growlithe" to 58, "Arcanine" to 59, "Poliwag" to 60, "Abra" to 63,
        "Kadabra" to 64, "Alakazam" to 65, "Machop" to 66, "Bellsprout" to 69, "Weepinbell" to 70, "Victreebel" to 71,
        "Tentacool" to 72, "Geodude" to 74, "Graveler" to 75, "Golem" to 76, "Rapidash" to 78, "Magnemite" to 81,
        "Magneton" to 82, "Shellder" to 90, "Gastly" to 92, "Gengar" to 94, "Onix" to 95, "Drowzee" to 96,
        "Hypno" to 97, "Voltorb" to 100, "Electrode" to 101, "Exeggutor" to 103, "Rhyhorn" to 111, "Tangela" to 114,
        "Horsea" to 116, "Seaking" to 119, "Staryu" to 120, "Starmie" to 121, "Mr. Mime" to 122, "Electabuzz" to 125,
        "Magmar" to 126, "Magikarp" to 129, "Gyarados" to 130, "Lapras" to 131, "Ditto" to 132, "Eevee" to 133,
        "Vaporeon" to 134, "Jolteon" to 135, "Flareon" to 136, "Aerodactyl" to 142, "Snorlax" to 143, "Dratini" to 147,
        "Dragonite" to 149, "Mewtwo" to 150, "Mew" to 151, "Chikorita" to 152, "Meganium" to 154, "Cyndaquil" to 155,
        "Typhlosion" to 157, "Totodile" to 158, "Espeon" to 196, "Umbreon" to 197, "Scizor" to 212, "Heracross" to 214,
        "Kingdra" to 230, "Tyranitar" to 248, "Blaziken" to 257, "Swampert" to 260, "Pelipper" to 279, "Aggron" to 306,
        "Salamence" to 373, "Rayquaza" to 384, "Torterra" to 389, "Infernape" to 392, "Garchomp" to 445, "Lucario" to 448,
        "Weavile" to 461, "Rhyperior" to 464, "Leafeon" to 470, "Serperior" to 497, "Bisharp" to 625, "Hydreigon" to 635,
        "Volcarona" to 637, "Genesect" to 649, "Greninja" to 658, "Talonflame" to 663, "Decidueye" to 724, "Lycanroc" to 745,
        "Kommo-o" to 784, "Buzzwole" to 794, "Pheromosa" to 795, "Rillaboom" to 812, "Coalossal" to 839, "Barraskewda" to 847,
        "Grimmsnarl" to 861, "Dragapult" to 887, "Urshifu" to 892
    ).map { (name, number) -> Species(name, number) }

    /** By name or showdown id: "Mr. Mime", "mr. mime" and "mrmime" are one species. */
    fun getByName(name: String): Species? {
        val id = name.lowercase().filter { it.isLetterOrDigit() }
        return species.firstOrNull { it.showdownId() == id }
    }

    fun getByPokedexNumber(number: Int): Species? = species.firstOrNull { it.nationalPokedexNumber == number }
}
