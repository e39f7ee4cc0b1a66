// Stand-in for the hunts mod's HuntsGuiUtils: the items of the hunts screen, and that screen (a chest screen).
package com.cobblehunts.gui.huntsgui;

import com.cobblehunts.CobbleHunts;
import com.cobblehunts.HuntInstance;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import java.util.ArrayList;
import java.util.List;

public final class HuntsGuiUtils {
    public static final HuntsGuiUtils INSTANCE = new HuntsGuiUtils();

    private HuntsGuiUtils() {}

    /** A hunt under way, with the time it has left. */
    public class_1799 createActivePokemonItem(HuntInstance hunt, String difficulty, Long ticksLeft) {
        Species species = PokemonSpecies.INSTANCE.getByName(hunt.getEntry().getSpecies());
        String name = hunt.getEntry().getSpecies();
        long seconds = Math.max(0, ticksLeft) / 20;
        return item(capitalized(name), "Hunt: " + difficulty, "Pokédex no. " + species.getNationalPokedexNumber(),
            String.format("Time left: %d:%02d", seconds / 60, seconds % 60));
    }

    /** The next hunt of a difficulty. */
    public class_1799 createPreviewPokemonItem(HuntInstance hunt, String difficulty) {
        Species species = PokemonSpecies.INSTANCE.getByName(hunt.getEntry().getSpecies());
        String name = hunt.getEntry().getSpecies();
        return item(capitalized(name), "Next hunt: " + difficulty, "Pokédex no. " + species.getNationalPokedexNumber());
    }

    private static String capitalized(String name) { return name.substring(0, 1).toUpperCase() + name.substring(1); }

    /** A paper item with this name and lore. */
    public static class_1799 item(String name, String... lore) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> lines = new ArrayList<>();
        for (String line : lore) lines.add(class_2561.method_43470(line));
        stack.method_57379(class_9334.field_49632, new class_9290(lines));
        return stack;
    }

    /** Opens a chest screen holding these items. */
    public static void show(class_3222 player, String title, List<class_1799> items) {
        class_1277 chest = new class_1277(27);
        for (int i = 0; i < items.size() && i < 27; i++) chest.method_5447(i, items.get(i));
        player.method_17355(new class_747((syncId, inventory, p) -> class_1707.method_19245(syncId, inventory, chest), class_2561.method_43470(title)));
    }

    /** The hunts screen: the hunts under way on the top row, the next ones on the row below. */
    public static void open(class_3222 player) {
        HuntInstance[][] hunts = CobbleHunts.of(player);
        List<class_1799> items = new ArrayList<>();
        long now = player.method_51469().method_8510();
        for (HuntInstance hunt : hunts[0]) items.add(INSTANCE.createActivePokemonItem(hunt, hunt.getDifficulty(), hunt.getEndTick() - now));
        for (int i = items.size(); i < 9; i++) items.add(class_1799.field_8037);
        for (HuntInstance hunt : hunts[1]) items.add(INSTANCE.createPreviewPokemonItem(hunt, hunt.getDifficulty()));
        show(player, "Hunts", items);
    }
}
