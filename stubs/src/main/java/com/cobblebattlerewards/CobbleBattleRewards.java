// Stand-in for the battle-rewards mod's main class: when a player defeats a wild Pokémon, each reward of its config sends
// its message, placeholders filled.
package com.cobblebattlerewards;

import com.cobblebattlerewards.utils.Reward;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import java.util.List;

public final class CobbleBattleRewards {
    public static final CobbleBattleRewards INSTANCE = new CobbleBattleRewards();

    private static final List<Reward> REWARDS = List.of(new Reward("victory", "%player% defeated a wild %pokemon% (level %level%): %reward% reward for a %battle% battle"));

    /** What a won battle leaves to reward: the defeated Pokémon. */
    public record BattleState(Pokemon defeated) {}

    private CobbleBattleRewards() {}

    public void rewardVictory(class_3222 player, Pokemon defeated) {
        BattleState state = new BattleState(defeated);
        for (Reward reward : REWARDS) player.method_43496(class_2561.method_43470(applyPlaceholders(reward.message(), player, state, reward, "wild")));
    }

    public String applyPlaceholders(String text, class_3222 player, BattleState state, Reward reward, String battleType) {
        return text.replace("%player%", player.name()).replace("%pokemon%", state.defeated().getSpecies().getName())
            .replace("%level%", String.valueOf(state.defeated().getLevel())).replace("%reward%", reward.name())
            .replace("%battle%", battleType);
    }
}
