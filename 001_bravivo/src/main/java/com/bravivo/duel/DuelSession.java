/*
 * Runs one accepted duel from its invitation to the end of the match. start saves each online
 * player's state, teleports them to their team spawn, registers this session with
 * BraviVoIntegration for battle-end callbacks and starts the first battle. Each reported round
 * winner comes back through onRoundEnd, which records a DuelResult and updates that team's win
 * count. It then either ends the match once a team reaches the best-of's required wins, or heals
 * every online party and starts the next battle. endMatch and cancel both restore the saved states
 * and free the arena. All player lookups after start use the server held by the duel manager.
 */
package com.bravivo.duel;

import com.bravivo.BraviVo;
import com.bravivo.arena.Arena;
import com.bravivo.arena.ArenaStatus;
import com.bravivo.team.TeamType;
import com.bravivo.util.MessageUtil;
import com.bravivo.util.PlayerState;
import com.cobblemon.mod.common.Cobblemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class DuelSession {
    private final String id;
    private final DuelType type;
    private final BestOf bestOf;
    private final Arena arena;
    /**
     * Copied from the invitation, so list order is kept; a player's index here picks their 2v2
     * spawn slot.
     */
    private final List<UUID> teamRocket;
    private final List<UUID> teamPlasma;
    /**
     * Filled only in start, and only for players online at that moment; restore walks this map, so
     * anyone absent then is never restored.
     */
    private final Map<UUID, PlayerState> savedStates;
    /**
     * One entry per finished round, added in round order.
     */
    private final List<DuelResult> results;

    private int teamRocketWins;
    private int teamPlasmaWins;
    /**
     * Starts at 1 and only advances when the match continues, so after the deciding round it still
     * holds that round's number.
     */
    private int currentRound;
    /**
     * True from start until endMatch or cancel sets it back to false.
     */
    private boolean active;

    // Battle ID for Cobblemon integration
    private UUID currentBattleId;

    public DuelSession(DuelInvitation invitation) {
        this.id = invitation.getId();
        this.type = invitation.getType();
        this.bestOf = invitation.getBestOf();
        this.arena = invitation.getArena();
        this.teamRocket = new ArrayList<>(invitation.getTeamRocket());
        this.teamPlasma = new ArrayList<>(invitation.getTeamPlasma());
        this.savedStates = new HashMap<>();
        this.results = new ArrayList<>();
        this.teamRocketWins = 0;
        this.teamPlasmaWins = 0;
        this.currentRound = 1;
        this.active = false;
        this.currentBattleId = null;
    }

    public String getId() { return id; }
    public DuelType getType() { return type; }
    public BestOf getBestOf() { return bestOf; }
    public Arena getArena() { return arena; }
    /**
     * Read-only views over the session's own lists, so callers cannot change team membership.
     */
    public List<UUID> getTeamRocket() { return Collections.unmodifiableList(teamRocket); }
    public List<UUID> getTeamPlasma() { return Collections.unmodifiableList(teamPlasma); }

    /**
     * Built fresh on each call; as a HashSet it holds a player listed on both teams once and gives
     * no fixed iteration order.
     */
    public Set<UUID> getAllPlayerUUIDs() {
        Set<UUID> all = new HashSet<>();
        all.addAll(teamRocket);
        all.addAll(teamPlasma);
        return all;
    }

    public boolean isPlayerInSession(UUID playerId) {
        return getAllPlayerUUIDs().contains(playerId);
    }

    public TeamType getPlayerTeam(UUID playerId) {
        // Rocket is checked first, and a player on neither team gets null.
        if (teamRocket.contains(playerId)) return TeamType.TEAM_ROCKET;
        if (teamPlasma.contains(playerId)) return TeamType.TEAM_PLASMA;
        return null;
    }

    public void start(MinecraftServer server) {
        active = true;
        // The arena is marked in use before anyone is moved, and each state is saved before
        // teleporting so restore returns players to where they stood before the duel.
        arena.setStatus(ArenaStatus.IN_USE);

        // Save player states and teleport
        for (UUID playerId : getAllPlayerUUIDs()) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                savedStates.put(playerId, new PlayerState(player));
                teleportToSpawn(player);
                MessageUtil.sendInfo(player, "Duel starting! Round " + currentRound + "/" + bestOf.getTotalRounds());
            }
        }

        // Start Cobblemon battle via integration; each battle's end then scores a round
        BraviVoIntegration.registerBattleEndListener(this);
        // The listener is registered before the first battle starts, so that battle's end already
        // reaches onRoundEnd; later rounds reuse this one registration.
        startBraviVo(server);
    }

    private void teleportToSpawn(class_3222 player) {
        UUID playerId = player.method_5667();
        TeamType team = getPlayerTeam(playerId);

        // Players on neither team are left where they are.
        if (team == null) return;

        if (type == DuelType.ONE_V_ONE) {
            if (team == TeamType.TEAM_ROCKET) {
                // In 1v1, Rocket always takes spawn 1 and Plasma spawn 2.
                arena.getSpawn1v1_1().teleport(player);
            } else {
                arena.getSpawn1v1_2().teleport(player);
            }
        } else {
            // 2v2 - determine slot
            int teamIndex = team == TeamType.TEAM_ROCKET ?
                teamRocket.indexOf(playerId) : teamPlasma.indexOf(playerId);
            // The slot is the 1-based list index, e.g. the second Plasma player (index 1) is sent
            // to Plasma's prefix followed by "2".
            String spawnId = team.getSpawnPrefix() + (teamIndex + 1);
            arena.getSpawn2v2(spawnId).teleport(player);
        }
    }

    /**
     * Resolves each team's ids to online players and drops any lookup that returns null, so a list
     * handed to the integration can be shorter than its team; used for the first round and every
     * later one.
     */
    private void startBraviVo(MinecraftServer server) {
        // Get player entities
        List<class_3222> rocketPlayers = new ArrayList<>();
        List<class_3222> plasmaPlayers = new ArrayList<>();

        for (UUID id : teamRocket) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) rocketPlayers.add(p);
        }
        for (UUID id : teamPlasma) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) plasmaPlayers.add(p);
        }

        // Use integration to start battle
        BraviVoIntegration.startBattle(this, rocketPlayers, plasmaPlayers, type);
    }

    // Called when a round ends
    public void onRoundEnd(TeamType winner) {
        // The result is stored under the round number before that number is advanced.
        results.add(new DuelResult(currentRound, winner));

        // Any winner other than TEAM_ROCKET is counted as a Plasma win.
        if (winner == TeamType.TEAM_ROCKET) {
            teamRocketWins++;
        } else {
            teamPlasmaWins++;
        }

        // Broadcast round result
        broadcastMessage(class_2561.method_43470(winner.getDisplayName() + " wins round " + currentRound + "!")
            .method_27692(winner.getColor()));

        // Check win condition
        if (teamRocketWins >= bestOf.getWinsRequired()) {
            // With 2 wins required, scores of 1-0 and then 2-0 end the match after round 2, while
            // 1-1 moves on to round 3.
            endMatch(TeamType.TEAM_ROCKET);
        } else if (teamPlasmaWins >= bestOf.getWinsRequired()) {
            endMatch(TeamType.TEAM_PLASMA);
        } else {
            // Next round
            currentRound++;
            // The counter is advanced before the message, so the text names the upcoming round.
            broadcastMessage(class_2561.method_43470("Starting round " + currentRound + "...")
                .method_27692(class_124.field_1054));

            // Heal the parties, then start the next round's battle
            MinecraftServer server = BraviVo.getInstance().getDuelManager().getServer();
            for (UUID playerId : getAllPlayerUUIDs()) {
                class_3222 player = server.method_3760().method_14602(playerId);
                if (player != null) {
                    // Every online party is healed before the next battle starts, so each round
                    // begins from full health.
                    Cobblemon.INSTANCE.getStorage().getParty(player).heal();
                }
            }
            startBraviVo(server);
        }
    }

    private void endMatch(TeamType winner) {
        active = false;
        arena.setStatus(ArenaStatus.AVAILABLE);

        // The winner's count always comes first, e.g. Plasma winning with Plasma 2 and Rocket 1
        // prints "2-1".
        String score = winner == TeamType.TEAM_ROCKET ?
            teamRocketWins + "-" + teamPlasmaWins :
            teamPlasmaWins + "-" + teamRocketWins;

        broadcastMessage(class_2561.method_43470(winner.getDisplayName() + " wins the match " + score + "!")
            .method_27695(winner.getColor(), class_124.field_1067));

        // Restore players
        MinecraftServer server = BraviVo.getInstance().getDuelManager().getServer();
        // Only players saved at start are restored, and any who are offline now are skipped.
        for (Map.Entry<UUID, PlayerState> entry : savedStates.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player != null) {
                entry.getValue().restore(player);
                MessageUtil.sendInfo(player, "Returning to your original position...");
            }
        }

        // Handed to the duel manager last, after players are restored and the arena is free.
        BraviVo.getInstance().getDuelManager().endSession(this);
    }

    /**
     * Frees the arena and restores players the same way endMatch does, but posts no score and does
     * not call the duel manager's endSession.
     */
    public void cancel() {
        active = false;
        arena.setStatus(ArenaStatus.AVAILABLE);

        // Restore players
        MinecraftServer server = BraviVo.getInstance().getDuelManager().getServer();
        for (Map.Entry<UUID, PlayerState> entry : savedStates.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player != null) {
                entry.getValue().restore(player);
                MessageUtil.sendError(player, "Duel cancelled. Returning to your original position.");
            }
        }
    }

    /**
     * Goes only to session players who are online when it is sent.
     */
    private void broadcastMessage(class_2561 message) {
        MinecraftServer server = BraviVo.getInstance().getDuelManager().getServer();
        for (UUID playerId : getAllPlayerUUIDs()) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                player.method_7353(message, false);
            }
        }
    }

    public boolean isActive() { return active; }
    public int getCurrentRound() { return currentRound; }
    public int getTeamRocketWins() { return teamRocketWins; }
    public int getTeamPlasmaWins() { return teamPlasmaWins; }

    public UUID getCurrentBattleId() { return currentBattleId; }
    public void setCurrentBattleId(UUID battleId) { this.currentBattleId = battleId; }
}
