// Stand-in for the hunts mod's HuntPCGui: the player's Pokémon, a page at a time, to pick one to turn in to a hunt. The
// stand-in Cobblemon keeps Pokémon in the party alone, so the party is what it shows.
package com.cobblehunts.gui;

import com.cobblehunts.gui.huntsgui.HuntsGuiUtils;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.List;

public final class HuntPCGui {
    public static final HuntPCGui INSTANCE = new HuntPCGui();
    private static final int PAGE_SIZE = 27;

    private HuntPCGui() {}

    /** One page of the player's Pokémon, each named after its species, the selected one marked. */
    public List<class_1799> generateLayout(class_3222 player, int page, String difficulty, Integer selected) {
        List<Pokemon> pokemon = new ArrayList<>();
        Cobblemon.INSTANCE.getStorage().getParty(player).forEach(pokemon::add);
        List<class_1799> layout = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i < Math.min(pokemon.size(), (page + 1) * PAGE_SIZE); i++) {
            String level = "Level " + pokemon.get(i).getLevel();
            layout.add(Integer.valueOf(i).equals(selected)
                ? HuntsGuiUtils.item(pokemon.get(i).getSpecies().getName(), level, "Selected for the " + difficulty + " hunt")
                : HuntsGuiUtils.item(pokemon.get(i).getSpecies().getName(), level));
        }
        return layout;
    }

    public static void open(class_3222 player) { HuntsGuiUtils.show(player, "Hunt PC", INSTANCE.generateLayout(player, 0, "easy", null)); }
}
