// Stand-in for the hunts mod's HuntPokemonEntry: the Pokémon a hunt asks for, by species id.
package com.cobblehunts.utils;

public class HuntPokemonEntry {
    private final String species;

    public HuntPokemonEntry(String species) { this.species = species; }

    public String getSpecies() { return species; }
}
