/*
 * Holds one pending duel offer: its settings, both team rosters as UUID lists, and the set of
 * UUIDs that have accepted. The initiator is counted as accepted from construction. DuelManager
 * creates it, calls accept as players respond, and starts the duel once allAccepted holds. Expiry
 * is measured from the creation time, 60 seconds later.
 */
package com.bravivo.duel;

import com.bravivo.arena.Arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * Represents a pending duel invitation.
 * Invitations expire after 60 seconds.
 */
public class DuelInvitation {
    private final String id;
    private final DuelType type;
    private final BestOf bestOf;
    private final Arena arena;
    private final class_3222 initiator;
    private final List<UUID> teamRocket;
    private final List<UUID> teamPlasma;
    private final Set<UUID> acceptedPlayers;
    private final long createdAt;

    private static final long EXPIRY_TIME_MS = 60_000; // 60 seconds

    public DuelInvitation(String id, DuelType type, BestOf bestOf, Arena arena,
                          class_3222 initiator, List<UUID> teamRocket, List<UUID> teamPlasma) {
        this.id = id;
        this.type = type;
        this.bestOf = bestOf;
        this.arena = arena;
        this.initiator = initiator;
        // Copies the rosters, so later changes to the caller's lists do not alter the invitation.
        // The getters expose read-only views.
        this.teamRocket = new ArrayList<>(teamRocket);
        this.teamPlasma = new ArrayList<>(teamPlasma);
        this.acceptedPlayers = new HashSet<>();
        this.createdAt = System.currentTimeMillis();

        // Auto-accept for initiator
        acceptedPlayers.add(initiator.method_5667());
    }

    public String getId() {
        return id;
    }

    public DuelType getType() {
        return type;
    }

    public BestOf getBestOf() {
        return bestOf;
    }

    public Arena getArena() {
        return arena;
    }

    public class_3222 getInitiator() {
        return initiator;
    }

    public List<UUID> getTeamRocket() {
        return Collections.unmodifiableList(teamRocket);
    }

    public List<UUID> getTeamPlasma() {
        return Collections.unmodifiableList(teamPlasma);
    }

    /**
     * Builds a fresh set on each call from both rosters. A UUID listed twice counts once, which
     * getTotalPlayers and allAccepted rely on.
     */
    public Set<UUID> getAllPlayerUUIDs() {
        Set<UUID> all = new HashSet<>();
        all.addAll(teamRocket);
        all.addAll(teamPlasma);
        return all;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so at exactly 60000 ms elapsed the invitation is
        // still valid and getTimeRemaining reports 0.
        return System.currentTimeMillis() - createdAt > EXPIRY_TIME_MS;
    }

    /**
     * Returns true for any rostered player, including one who already accepted. The set ignores
     * the repeat, so the count does not grow.
     */
    public boolean accept(UUID playerId) {
        if (getAllPlayerUUIDs().contains(playerId)) {
            acceptedPlayers.add(playerId);
            return true;
        }
        return false;
    }

    public boolean hasAccepted(UUID playerId) {
        return acceptedPlayers.contains(playerId);
    }

    public boolean allAccepted() {
        return acceptedPlayers.containsAll(getAllPlayerUUIDs());
    }

    public int getAcceptedCount() {
        return acceptedPlayers.size();
    }

    public int getTotalPlayers() {
        return getAllPlayerUUIDs().size();
    }

    public boolean isPlayerInvolved(UUID playerId) {
        return getAllPlayerUUIDs().contains(playerId);
    }

    public long getTimeRemaining() {
        long elapsed = System.currentTimeMillis() - createdAt;
        return Math.max(0, EXPIRY_TIME_MS - elapsed);
    }
}
