// Stand-in for the hunts mod's TurnInGui: the player's party, each Pokémon marked as wanted or not by the player's hunts.
package com.cobblehunts.gui;

import com.cobblehunts.CobbleHunts;
import com.cobblehunts.HuntInstance;
import com.cobblehunts.gui.huntsgui.HuntsGuiUtils;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TurnInGui {
    public static final TurnInGui INSTANCE = new TurnInGui();

    private TurnInGui() {}

    public class_1799 createPokemonItem(Pokemon pokemon, boolean wanted) {
        return HuntsGuiUtils.item(pokemon.getSpecies().getName(), "Level " + pokemon.getLevel(),
            wanted ? "Wanted by one of your hunts" : "Wanted by none of your hunts");
    }

    public static void open(class_3222 player) {
        Set<String> wanted = new HashSet<>();
        for (HuntInstance hunt : CobbleHunts.of(player)[0]) wanted.add(hunt.getEntry().getSpecies());
        List<class_1799> items = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            items.add(INSTANCE.createPokemonItem(pokemon, wanted.contains(pokemon.getSpecies().showdownId())));
        }
        HuntsGuiUtils.show(player, "Turn in", items);
    }
}
