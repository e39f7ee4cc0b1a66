// Stand-in for the hunts mod's CatchingTracker: a captured Pokémon that one of the player's hunts asks for completes it.
package com.cobblehunts.utils;

import com.cobblehunts.CobbleHunts;
import com.cobblehunts.HuntInstance;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class CatchingTracker {
    public static final CatchingTracker INSTANCE = new CatchingTracker();

    private CatchingTracker() {}

    public void handlePokemonCaptured(class_3222 player, Pokemon pokemon) {
        HuntInstance[] active = CobbleHunts.of(player)[0];
        for (int i = 0; i < active.length; i++) {
            if (!active[i].getEntry().getSpecies().equals(pokemon.getSpecies().showdownId())) continue;
            player.method_43496(class_2561.method_43470("Hunt complete (" + active[i].getDifficulty() + "): you caught "
                + pokemon.getSpecies().getName() + "!"));
            CobbleHunts.next(player, i);
        }
    }
}
