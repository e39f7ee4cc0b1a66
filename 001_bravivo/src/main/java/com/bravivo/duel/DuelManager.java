/*
 * Keeps all duel state in four concurrent maps: invitations by id, sessions by id, and two reverse
 * indexes from player UUID to the invitation or session id. Each change to a primary map is paired
 * with updating the matching index for every player involved, which keeps isPlayerBusy,
 * getPlayerInvitation and getPlayerSession in step. An invitation flows from createInvitation
 * through sendInvitations and acceptInvitation. When the last player accepts, startDuel moves
 * everyone from the invitation index to a new DuelSession. Cancel, deny, expiry and endSession
 * undo the bookkeeping.
 */
package com.bravivo.duel;

import com.bravivo.arena.Arena;
import com.bravivo.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Central manager for all duel operations.
 * Handles invitations, active sessions, and player tracking.
 */
public class DuelManager {
    // Pending invitations by ID
    private final Map<String, DuelInvitation> pendingInvitations = new ConcurrentHashMap<>();

    // Active duel sessions by ID
    private final Map<String, DuelSession> activeSessions = new ConcurrentHashMap<>();

    // Track which pending invitations each player is involved in
    private final Map<UUID, String> playerInvitations = new ConcurrentHashMap<>();

    // Track which active sessions each player is involved in
    private final Map<UUID, String> playerSessions = new ConcurrentHashMap<>();

    // Server reference for broadcasting
    private MinecraftServer server;

    /**
     * Must be set before sendInvitations, which uses server without a null check. While server is
     * null, broadcastToInvitation sends nothing.
     */
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Takes the first 8 characters of a random UUID string, the hex digits before the first
     * hyphen, which players type in /duel accept <id>. If two ids were equal, the later put would
     * replace the earlier invitation.
     */
    public String generateInvitationId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Create a new duel invitation.
     */
    public DuelInvitation createInvitation(DuelType type, BestOf bestOf, Arena arena,
                                           class_3222 initiator, List<UUID> teamRocket, List<UUID> teamPlasma) {
        String id = generateInvitationId();
        DuelInvitation invitation = new DuelInvitation(id, type, bestOf, arena, initiator, teamRocket, teamPlasma);

        pendingInvitations.put(id, invitation);

        // Track players
        for (UUID playerId : invitation.getAllPlayerUUIDs()) {
            // Each player maps to a single invitation id, so a player already tracked for another
            // invitation is remapped to this one.
            playerInvitations.put(playerId, id);
        }

        return invitation;
    }

    /**
     * Get a pending invitation by ID.
     */
    public Optional<DuelInvitation> getInvitation(String id) {
        return Optional.ofNullable(pendingInvitations.get(id));
    }

    /**
     * Get the pending invitation for a player.
     */
    public Optional<DuelInvitation> getPlayerInvitation(UUID playerId) {
        // Returns empty both when the player has no index entry and when the indexed id no longer
        // has a pending invitation.
        String invitationId = playerInvitations.get(playerId);
        if (invitationId != null) {
            return Optional.ofNullable(pendingInvitations.get(invitationId));
        }
        return Optional.empty();
    }

    /**
     * Accept a duel invitation.
     */
    public boolean acceptInvitation(class_3222 player, String invitationId) {
        // Checks run in order: missing, expired, not involved, already accepted. An expired
        // invitation is cancelled here, so a later attempt with the same id reports not found.
        DuelInvitation invitation = pendingInvitations.get(invitationId);
        if (invitation == null) {
            MessageUtil.sendError(player, "Invitation not found or expired.");
            return false;
        }

        if (invitation.isExpired()) {
            cancelInvitation(invitationId);
            MessageUtil.sendError(player, "This invitation has expired.");
            return false;
        }

        if (!invitation.isPlayerInvolved(player.method_5667())) {
            MessageUtil.sendError(player, "This invitation is not for you.");
            return false;
        }

        if (invitation.hasAccepted(player.method_5667())) {
            MessageUtil.sendInfo(player, "You have already accepted this invitation.");
            return false;
        }

        // Accept the invitation
        invitation.accept(player.method_5667());
        MessageUtil.sendSuccess(player, "You accepted the duel invitation!");

        // Notify other players
        broadcastToInvitation(invitation, player.method_5477().getString() + " is ready! (" +
                invitation.getAcceptedCount() + "/" + invitation.getTotalPlayers() + ")");

        // Check if all accepted
        if (invitation.allAccepted()) {
            // startDuel removes the invitation, so later accept or deny calls with this id find
            // nothing.
            startDuel(invitation);
        }

        return true;
    }

    /**
     * Deny a duel invitation.
     */
    public boolean denyInvitation(class_3222 player, String invitationId) {
        // The invitation is cancelled before the broadcast, yet every player is still told. The
        // broadcast reads the player list from the invitation object, not from the map entry that
        // was just removed.
        DuelInvitation invitation = pendingInvitations.get(invitationId);
        if (invitation == null) {
            MessageUtil.sendError(player, "Invitation not found.");
            return false;
        }

        if (!invitation.isPlayerInvolved(player.method_5667())) {
            MessageUtil.sendError(player, "This invitation is not for you.");
            return false;
        }

        // Cancel the invitation
        cancelInvitation(invitationId);

        // Notify all players
        broadcastToInvitation(invitation, player.method_5477().getString() + " declined the duel.");

        return true;
    }

    /**
     * Start a duel from a fully-accepted invitation.
     */
    private void startDuel(DuelInvitation invitation) {
        // Remove from pending
        pendingInvitations.remove(invitation.getId());
        // The invitation index is cleared just before the session index is filled, so each player
        // moves from invitation to session.
        for (UUID playerId : invitation.getAllPlayerUUIDs()) {
            playerInvitations.remove(playerId);
        }

        // Create and start session
        DuelSession session = new DuelSession(invitation);
        activeSessions.put(session.getId(), session);

        // Track players in session
        for (UUID playerId : session.getAllPlayerUUIDs()) {
            playerSessions.put(playerId, session.getId());
        }

        // Start the duel
        if (server == null) {
            // Try to get server from initiator
            server = invitation.getInitiator().method_5682();
        }
        // When server was still null, the initiator's method_5682 value has been stored in the
        // field, so later broadcasts also use it.
        session.start(server);
    }

    /**
     * Cancel a pending invitation.
     */
    public void cancelInvitation(String invitationId) {
        // A missing id is a no-op. Otherwise every player of the invitation is removed from the
        // invitation index, whichever id their entry currently holds.
        DuelInvitation invitation = pendingInvitations.remove(invitationId);
        if (invitation != null) {
            for (UUID playerId : invitation.getAllPlayerUUIDs()) {
                playerInvitations.remove(playerId);
            }
        }
    }

    /**
     * End a duel session.
     */
    public void endSession(DuelSession session) {
        // Does not call session.cancel(). Callers that abort a duel, such as cancelAllDuels and
        // /duel cancel, call it first.
        activeSessions.remove(session.getId());
        for (UUID playerId : session.getAllPlayerUUIDs()) {
            playerSessions.remove(playerId);
        }
    }

    /**
     * Check if a player is already in a duel or has a pending invitation.
     */
    public boolean isPlayerBusy(UUID playerId) {
        return playerInvitations.containsKey(playerId) || playerSessions.containsKey(playerId);
    }

    /**
     * Get the active duel session for a player.
     */
    public Optional<DuelSession> getPlayerSession(UUID playerId) {
        String sessionId = playerSessions.get(playerId);
        if (sessionId != null) {
            return Optional.ofNullable(activeSessions.get(sessionId));
        }
        return Optional.empty();
    }

    /**
     * Cancel all pending invitations and active sessions.
     */
    public void cancelAllDuels() {
        // Cancel pending invitations
        for (DuelInvitation invitation : new ArrayList<>(pendingInvitations.values())) {
            // Values are copied into lists first, because cancelInvitation and endSession remove
            // entries from the same maps.
            cancelInvitation(invitation.getId());
        }

        // Cancel active sessions
        for (DuelSession session : new ArrayList<>(activeSessions.values())) {
            // Each session is cancelled before endSession clears its index entries.
            session.cancel();
            endSession(session);
        }
    }

    /**
     * Clean up expired invitations.
     */
    public void cleanupExpiredInvitations() {
        // Walks a HashMap snapshot so cancelInvitation can remove entries during the loop. Players
        // are told before the invitation is removed.
        for (Map.Entry<String, DuelInvitation> entry : new HashMap<>(pendingInvitations).entrySet()) {
            if (entry.getValue().isExpired()) {
                broadcastToInvitation(entry.getValue(), "Duel invitation expired.");
                cancelInvitation(entry.getKey());
            }
        }
    }

    /**
     * Broadcast a message to all players in an invitation.
     */
    private void broadcastToInvitation(DuelInvitation invitation, String message) {
        // Players whose lookup yields null are skipped.
        if (server == null) return;

        for (UUID playerId : invitation.getAllPlayerUUIDs()) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                MessageUtil.sendInfo(player, message);
            }
        }
    }

    /**
     * Send invitation notifications to all players.
     */
    public void sendInvitations(DuelInvitation invitation) {
        class_3222 initiator = invitation.getInitiator();

        // In a 1v1 the opponent is the first teamPlasma entry, so that list must hold the opponent
        // first.
        if (invitation.getType() == DuelType.ONE_V_ONE) {
            // 1v1: Send directly to the specific opponent
            UUID opponentId = invitation.getTeamPlasma().get(0);
            class_3222 opponent = server.method_3760().method_14602(opponentId);
            if (opponent != null) {
                MessageUtil.sendDuelInvitation(opponent, initiator, invitation.getType().getDisplayName(), invitation.getId());
            }
        } else {
            // 2v2: Send team invitations
            for (UUID playerId : invitation.getAllPlayerUUIDs()) {
                // Every player except the initiator gets the invitation. Names are resolved only
                // for players the lookup finds, so a missing member drops out and shifts the later
                // names.
                if (!playerId.equals(initiator.method_5667())) {
                    class_3222 player = server.method_3760().method_14602(playerId);
                    if (player != null) {
                        // Get team member names
                        List<String> rocketNames = invitation.getTeamRocket().stream()
                                .map(id -> server.method_3760().method_14602(id))
                                .filter(Objects::nonNull)
                                .map(p -> p.method_5477().getString())
                                .toList();
                        List<String> plasmaNames = invitation.getTeamPlasma().stream()
                                .map(id -> server.method_3760().method_14602(id))
                                .filter(Objects::nonNull)
                                .map(p -> p.method_5477().getString())
                                .toList();

                        // Index 1 of rocketNames is passed as the initiator's teammate, and the
                        // plasma names in order. Any missing name is passed as an empty string.
                        MessageUtil.sendTeamDuelInvitation(player, initiator,
                                rocketNames.size() > 1 ? rocketNames.get(1) : "",
                                plasmaNames.size() > 0 ? plasmaNames.get(0) : "",
                                plasmaNames.size() > 1 ? plasmaNames.get(1) : "",
                                invitation.getId());
                    }
                }
            }
        }

        // The initiator gets this confirmation even when no target was found.
        MessageUtil.sendSuccess(initiator, "Duel invitation sent! Waiting for players...");
    }

    /**
     * Read-only view backed by the live map, so it reflects sessions added or ended later.
     */
    public Collection<DuelSession> getActiveSessions() {
        return Collections.unmodifiableCollection(activeSessions.values());
    }
}
