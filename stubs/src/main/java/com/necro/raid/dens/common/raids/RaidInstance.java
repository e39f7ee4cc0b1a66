// Stand-in for the raid mod's RaidInstance: one raid, its boss, the players who entered it, their battles against the boss
// and its state.
package com.necro.raid.dens.common.raids;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.necro.raid.dens.common.data.dimension.RaidRegion;
import com.necro.raid.dens.common.dimensions.ModDimensions;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidInventorySaveManager;
import com.necro.raid.dens.common.raids.helpers.RaidJoinHelper;
import com.necro.raid.dens.common.raids.helpers.RaidRegionHelper;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RaidInstance {
    /** The boss of a raid crystal: its Pokémon and its tier. */
    public record RaidBoss(PokemonProperties properties, RaidTier tier) {}

    public enum RaidTier { TIER_ONE, TIER_TWO, TIER_THREE, TIER_FOUR, TIER_FIVE, TIER_SIX, TIER_SEVEN }

    public enum RaidState { NOT_STARTED, IN_PROGRESS, SUCCESS, CLOSED }

    private final UUID id;
    private final RaidBoss boss;
    private final List<class_3222> players = new ArrayList<>();
    private final List<PokemonBattle> battles = new ArrayList<>();
    private RaidState state = RaidState.NOT_STARTED;

    public RaidInstance(UUID id, RaidBoss boss) {
        this.id = id;
        this.boss = boss;
    }

    public UUID getId() { return id; }
    public RaidBoss getRaidBoss() { return boss; }
    public List<class_3222> getPlayers() { return players; }
    public RaidState getRaidState() { return state; }
    public boolean isFinished() { return state == RaidState.SUCCESS || state == RaidState.CLOSED; }
    public List<PokemonBattle> getBattles() { return battles; }

    /** The raid starts for these players: each leaves the inventory with the raid, enters its arena, then battles the boss. */
    public void start(List<class_3222> entering) {
        RaidRegion region = RaidRegionHelper.getRegion(id);
        for (class_3222 player : entering) {
            RaidHelper.rememberReturn(player);
            RaidInventorySaveManager.saveAndClearInventory(player);
            player.method_14251(ModDimensions.getRaidDimension(player.method_5682()), region.playerPos().field_1352,
                region.playerPos().field_1351, region.playerPos().field_1350, 0, 0);
            player.method_7336(class_1934.field_9216);
            players.add(player);
            RaidJoinHelper.addParticipant(player, id);
        }
        state = RaidState.IN_PROGRESS;
        for (class_3222 player : entering) startBattle(player);
    }

    /** The player's battle against a copy of the boss, with the party's Pokémon able to fight. */
    private void startBattle(class_3222 player) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (!pokemon.isFainted()) team.add(BattlePokemon.playerOwned(pokemon));
        }
        BattleStartResult result = BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_SINGLES(),
            new BattleSide(new PlayerBattleActor(player.method_5667(), team)), new BattleSide(new BossActor(boss.properties().create())));
        if (result instanceof SuccessfulBattleStart started) battles.add(started.getBattle());
        else player.method_43496(class_2561.method_43470("The raid battle could not start: " + ((ErroredBattleStart) result).getErrors()));
    }

    /** The boss is defeated: each player's completion commands run, then the raid closes. */
    public void win(MinecraftServer server) {
        state = RaidState.SUCCESS;
        RewardHandler rewards = new RewardHandler(this);
        for (class_3222 player : new ArrayList<>(players)) rewards.executeCompletionCommands(player, true);
        closeRaid(server);
    }

    /** Closes the raid: its battles end; each of its players online gets the inventory back and returns. */
    public void closeRaid(MinecraftServer server) {
        if (state != RaidState.SUCCESS) state = RaidState.CLOSED;
        for (PokemonBattle battle : new ArrayList<>(battles)) battle.end();
        for (class_3222 player : new ArrayList<>(players)) {
            RaidJoinHelper.removeParticipant(player);
            if (server.method_3760().method_14602(player.method_5667()) != player) continue;
            if (RaidInventorySaveManager.hasSavedInventory(player)) RaidInventorySaveManager.restoreInventory(player);
            RaidHelper.teleportFromRaid(player);
        }
        RaidHelper.ACTIVE_RAIDS.remove(id);
    }

    /** The boss in one player's battle, played by the battle AI. */
    private static final class BossActor extends AIBattleActor {
        private final String name;

        BossActor(Pokemon boss) {
            super(UUID.randomUUID(), List.of(BattlePokemon.safeCopyOf(boss)), new StrongBattleAI(5));
            this.name = boss.getSpecies().getName();
        }

        @Override
        public ActorType getType() { return ActorType.WILD; }

        @Override
        public class_5250 getName() { return class_2561.method_43470(name); }
    }
}
