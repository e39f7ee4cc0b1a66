// Stand-in for the raid mod's RaidReadyManager: the ready check of a raid whose players were invited; once all are ready,
// the raid starts for them.
package com.necro.raid.dens.common.raids.helpers;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.necro.raid.dens.common.data.dimension.RaidRegion;
import com.necro.raid.dens.common.raids.RaidInstance;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RaidReadyManager {
    /** A raid's ready check: its players, their ids, and the ids of those who are ready. */
    public record ReadyCheckData(UUID raidId, RaidRegion region, List<class_3222> playerList, Set<UUID> participants,
                                 Set<UUID> readyPlayers) {}

    private static final Map<UUID, ReadyCheckData> CHECKS = new LinkedHashMap<>();

    private RaidReadyManager() {}

    /** Opens the raid's ready check for these players. */
    static void open(UUID raidId, List<class_3222> players) {
        Set<UUID> ids = new LinkedHashSet<>();
        for (class_3222 player : players) ids.add(player.method_5667());
        CHECKS.put(raidId, new ReadyCheckData(raidId, RaidRegionHelper.getRegion(raidId), new ArrayList<>(players), ids, new HashSet<>()));
    }

    private static ReadyCheckData find(class_3222 player) {
        for (ReadyCheckData check : CHECKS.values()) if (check.participants().contains(player.method_5667())) return check;
        return null;
    }

    public static boolean isInReadyCheck(class_3222 player) { return find(player) != null; }

    /** The player leaves the ready check they are in; false when in none. */
    static boolean leave(class_3222 player) {
        ReadyCheckData check = find(player);
        if (check == null) return false;
        check.participants().remove(player.method_5667());
        check.readyPlayers().remove(player.method_5667());
        check.playerList().remove(player);
        return true;
    }

    /** The first Pokémon of the player's party able to fight, null when none is. */
    public static Pokemon findFirstValidPokemon(class_3222 player) {
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) if (!pokemon.isFainted()) return pokemon;
        return null;
    }

    /** The player is ready, which answers the invitation; once every player of the check is, the battle starts. */
    public static void ready(class_3222 player) {
        ReadyCheckData check = find(player);
        if (check == null) throw new IllegalArgumentException(player.name() + " is in no raid ready check");
        RaidHelper.removeRequests(player.method_5667());
        check.readyPlayers().add(player.method_5667());
        for (class_3222 p : check.playerList()) {
            p.method_43496(class_2561.method_43470(player.name() + " is ready (" + check.readyPlayers().size() + "/" + check.participants().size() + ")"));
        }
        if (check.readyPlayers().containsAll(check.participants())) startBattleWithCheck(check);
    }

    /** The check is over: the raid starts for its players. */
    public static void startBattleWithCheck(ReadyCheckData check) {
        CHECKS.remove(check.raidId());
        RaidInstance raid = RaidHelper.ACTIVE_RAIDS.get(check.raidId());
        if (raid != null) raid.start(new ArrayList<>(check.playerList()));
    }
}
