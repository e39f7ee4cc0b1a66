// Stand-in for the hunts mod's main object: each player's hunts, one under way and the next one for each difficulty,
// drawn from the species Cobblemon knows.
package com.cobblehunts;

import com.cobblehunts.utils.HuntPokemonEntry;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.class_3222;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class CobbleHunts {
    public static final String[] DIFFICULTIES = {"easy", "normal", "medium", "hard"};
    /** A hunt lasts 20 minutes. */
    static final long DURATION = 24000;

    private static final Map<UUID, HuntInstance[][]> HUNTS = new HashMap<>();
    private static final Map<UUID, Random> RANDOMS = new HashMap<>();

    private CobbleHunts() {}

    /** The player's hunts under way ([0]) and next ([1]), one per difficulty, drawn the first time they are asked for. */
    public static HuntInstance[][] of(class_3222 player) {
        return HUNTS.computeIfAbsent(player.method_5667(), id -> {
            HuntInstance[][] hunts = new HuntInstance[2][DIFFICULTIES.length];
            for (int i = 0; i < DIFFICULTIES.length; i++) {
                hunts[0][i] = draw(player, i);
                hunts[0][i].start(player.method_51469().method_8510());
                hunts[1][i] = draw(player, i);
            }
            return hunts;
        });
    }

    /** The player's hunt of that difficulty is done: the next one begins and another is drawn after it. */
    public static void next(class_3222 player, int difficulty) {
        HuntInstance[][] hunts = of(player);
        hunts[0][difficulty] = hunts[1][difficulty];
        hunts[0][difficulty].start(player.method_51469().method_8510());
        hunts[1][difficulty] = draw(player, difficulty);
    }

    /** A species drawn by the player's own random sequence, seeded by the player's id. */
    private static HuntInstance draw(class_3222 player, int difficulty) {
        Random random = RANDOMS.computeIfAbsent(player.method_5667(), id -> new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits()));
        List<Species> species = PokemonSpecies.INSTANCE.getSpecies();
        return new HuntInstance(new HuntPokemonEntry(species.get(random.nextInt(species.size())).showdownId()), DIFFICULTIES[difficulty]);
    }
}
