/*
 * Tracks 2v2 invitations in three concurrent maps: pendingInvitations keyed by invitation id, plus
 * playerSentInvite and playerPendingInvite, which map the initiator and the partner to that same
 * id. createInvitation validates both players and writes all three entries together.
 * acceptInvitation, cancelInvitation and the expiry sweep remove them, and declineInvitation and
 * handlePlayerDisconnect go through cancelInvitation, so the maps stay in step. An accepted
 * invitation revalidates both players and passes them to RankedQueue.addToQueue. The sweep starts
 * with startExpirationChecker, reschedules itself every 5 seconds through afterOnServer, and stops
 * once clearAll resets isChecking.
 */
package com.evtator.pokemonleague.ranked

import com.cobblemon.mod.common.api.scheduling.afterOnServer
import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222

/**
 * Manages 2v2 invitations before entering the queue
 */
object RankedInvitationManager {

    // Pending invitations: invitationId -> RankedInvitation
    private val pendingInvitations = ConcurrentHashMap<UUID, RankedInvitation>()

    // Player's pending invite: playerId -> invitationId (the invite RECEIVED by this player)
    private val playerPendingInvite = ConcurrentHashMap<UUID, UUID>()

    // Player's sent invite: playerId -> invitationId (the invite SENT by this player)
    private val playerSentInvite = ConcurrentHashMap<UUID, UUID>()

    // Whether the expiration loop is running
    private var isChecking = false

    /**
     * Start the expiration checker
     */
    fun startExpirationChecker() {
        // Without this guard a second call would start another self-rescheduling chain, and two
        // sweeps would then run every 5 seconds.
        if (isChecking) return
        isChecking = true

        // The first sweep runs right away, and each later one comes from the callback scheduled at
        // its end.
        checkExpiredInvitations()
    }

    /**
     * Check for expired invitations and cancel them
     */
    private fun checkExpiredInvitations() {
        // clearAll sets isChecking to false, so the next scheduled call returns here without
        // rescheduling, which ends the loop.
        if (!isChecking) return

        // filter copies the expired entries into a list first, so cancelInvitation can remove them
        // from the map during the loop. With the 30 second default timeout and a 5 second
        // interval, an invitation can outlive its timeout by up to about 5 seconds, which is why
        // acceptInvitation checks isExpired itself.
        val expired = pendingInvitations.values.filter { it.isExpired() }
        for (invitation in expired) {
            cancelInvitation(invitation.invitationId, "Invitation expiree")
        }

        // Schedule next check
        afterOnServer(seconds = 5f) {
            // Each sweep schedules exactly one successor, so there is at most one pending callback
            // per chain.
            checkExpiredInvitations()
        }
    }

    /**
     * Create a new invitation for 2v2
     */
    fun createInvitation(
        initiator: class_3222,
        partner: class_3222,
        mode: QueueMode
    ): RankedInvitation? {
        // Check if mode requires partner
        if (!mode.is2v2) {
            // Every failed check reports to the initiator only and returns null before any map is
            // touched, so a rejected request leaves no state behind.
            initiator.method_43496(
                class_2561.method_43470("Ce mode ne necessite pas de partenaire!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if initiator can join queue
        if (!RankedManager.canPlayerJoinQueue(initiator)) {
            initiator.method_43496(
                class_2561.method_43470("Vous ne pouvez pas rejoindre la file maintenant!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if partner can join queue
        if (!RankedManager.canPlayerJoinQueue(partner)) {
            // canPlayerJoinQueue is checked for both players here, and again in acceptInvitation,
            // because their state can change while the invitation waits.
            initiator.method_43496(
                class_2561.method_43470("${partner.method_5477().string} n'est pas disponible!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if initiator already has a pending invitation sent
        if (playerSentInvite.containsKey(initiator.method_5667())) {
            // This check and the three after it keep each player in at most one invitation,
            // whether as sender or receiver. For example, if A has invited B and C then invites A,
            // A is found in playerSentInvite by the check before the last return.
            initiator.method_43496(
                class_2561.method_43470("Vous avez deja une invitation en cours!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if initiator received an invitation (can't send while receiving)
        if (playerPendingInvite.containsKey(initiator.method_5667())) {
            // A player holding a received invitation cannot send one, so the same id never appears
            // as both initiator and partner in open invitations.
            initiator.method_43496(
                class_2561.method_43470("Vous avez deja une invitation en cours!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if partner already has a pending invitation
        if (playerPendingInvite.containsKey(partner.method_5667())) {
            // The partner is refused if already invited by someone else, since playerPendingInvite
            // holds only one id per player and a second write would overwrite the first.
            initiator.method_43496(
                class_2561.method_43470("${partner.method_5477().string} a deja une invitation en cours!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Check if partner has a pending sent invitation
        if (playerSentInvite.containsKey(partner.method_5667())) {
            initiator.method_43496(
                class_2561.method_43470("${partner.method_5477().string} a deja une invitation en cours!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return null
        }

        // Create invitation
        val invitation = RankedInvitation(
            mode = mode,
            initiatorId = initiator.method_5667(),
            initiatorName = initiator.method_5477().string,
            partnerId = partner.method_5667(),
            partnerName = partner.method_5477().string
        )

        // These three writes form one invitation's state, and every removal path (accept, cancel)
        // clears all three so no player stays blocked by a stale entry.
        pendingInvitations[invitation.invitationId] = invitation
        playerSentInvite[initiator.method_5667()] = invitation.invitationId
        playerPendingInvite[partner.method_5667()] = invitation.invitationId

        // Send invitation message to partner
        sendInvitationMessage(invitation, partner)

        // Send confirmation to initiator
        initiator.method_43496(
            class_2561.method_43470("Invitation envoyee a ${partner.method_5477().string}!")
                .method_27694 { it.method_36139(0x55FF55) }
        )

        PokemonLeagueMod.LOGGER.info("2v2 invitation created: ${invitation.invitationId} from ${initiator.method_5477().string} to ${partner.method_5477().string}")

        // Callers get the invitation only on success; null always means a message was already sent
        // to the initiator.
        return invitation
    }

    /**
     * Send clickable invitation message to partner
     */
    private fun sendInvitationMessage(invitation: RankedInvitation, partner: class_3222) {
        val modeName = invitation.mode.displayName

        partner.method_43496(class_2561.method_43473())
        partner.method_43496(class_2561.method_43470("=== INVITATION COMBAT 2v2 ===").method_27694 { it.method_36139(0xFFAA00).method_10982(true) })
        partner.method_43496(class_2561.method_43470("${invitation.initiatorName} vous invite en $modeName!").method_27694 { it.method_36139(0xFFFFFF) })

        // Accept button
        val acceptButton = class_2561.method_43470("[ACCEPTER]")
            .method_27696(class_2583.field_24360
                .method_36139(0x55FF55)
                .method_10982(true)
                .method_10958(class_2558(
                    class_2558.class_2559.field_11750,
                    "/combat accept ${invitation.invitationId}"
                ))
                .method_10949(class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470("Cliquez pour accepter")
                ))
            )

        // Decline button
        val declineButton = class_2561.method_43470("[REFUSER]")
            .method_27696(class_2583.field_24360
                .method_36139(0xFF5555)
                .method_10982(true)
                .method_10958(class_2558(
                    class_2558.class_2559.field_11750,
                    "/combat decline ${invitation.invitationId}"
                ))
                .method_10949(class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470("Cliquez pour refuser")
                ))
            )

        // The accept and decline components carry invitationId in their command text, matching the
        // UUID that acceptInvitation and declineInvitation take, so lookup is by invitation rather
        // than by player.
        val buttons = class_2561.method_43470("")
            .method_10852(acceptButton)
            .method_10852(class_2561.method_43470("  "))
            .method_10852(declineButton)

        partner.method_43496(buttons)
        // This shows the full timeoutSeconds at creation time, not getRemainingSeconds.
        partner.method_43496(class_2561.method_43470("Expire dans ${invitation.timeoutSeconds}s").method_27694 { it.method_36139(0xAAAAAA) })
        partner.method_43496(class_2561.method_43473())
    }

    /**
     * Accept an invitation
     */
    fun acceptInvitation(player: class_3222, invitationId: UUID): Boolean {
        // A null here means the invitation was already accepted, declined, cancelled, swept as
        // expired or wiped by clearAll.
        val invitation = pendingInvitations[invitationId]

        if (invitation == null) {
            player.method_43496(
                class_2561.method_43470("Cette invitation n'existe plus!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // This covers invitations past their timeout that the 5 second sweep has not reached yet.
        if (invitation.isExpired()) {
            player.method_43496(
                class_2561.method_43470("Cette invitation a expire!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            // cancelInvitation clears all three maps and informs the initiator, so the expired
            // invitation cannot be accepted on a retry.
            cancelInvitation(invitationId, "Invitation expiree")
            return false
        }

        // Only the partner may accept; any other caller returns here and the invitation stays
        // pending.
        if (player.method_5667() != invitation.partnerId) {
            player.method_43496(
                class_2561.method_43470("Cette invitation ne vous est pas destinee!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Remove invitation from pending maps
        pendingInvitations.remove(invitationId)
        // The entries are removed before the initiator lookup and the revalidation, so if either
        // of those fails the invitation is gone and the players must start a new one.
        playerPendingInvite.remove(invitation.partnerId)
        playerSentInvite.remove(invitation.initiatorId)

        // Get initiator
        val server = player.field_13995
        // The initiator is looked up by UUID because they may have gone offline after sending;
        // null is handled next.
        val initiator = server.method_3760().method_14602(invitation.initiatorId)

        if (initiator == null) {
            player.method_43496(
                class_2561.method_43470("${invitation.initiatorName} n'est plus en ligne!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Revalidate both players can join
        if (!RankedManager.canPlayerJoinQueue(initiator) || !RankedManager.canPlayerJoinQueue(player)) {
            // Both players are told, since the initiator is also waiting on this result.
            player.method_43496(
                class_2561.method_43470("Impossible de rejoindre la file!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            initiator.method_43496(
                class_2561.method_43470("Impossible de rejoindre la file!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Add to queue with partner
        val success = RankedQueue.addToQueue(initiator, invitation.mode, player)

        // On false from addToQueue no message is sent here; the result is just passed back.
        if (success) {
            player.method_43496(
                class_2561.method_43470("Vous avez rejoint la file ${invitation.mode.displayName} avec ${invitation.initiatorName}!")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
            initiator.method_43496(
                class_2561.method_43470("${player.method_5477().string} a accepte! Vous etes en file ${invitation.mode.displayName}!")
                    .method_27694 { it.method_36139(0x55FF55) }
            )

            PokemonLeagueMod.LOGGER.info("2v2 invitation accepted: ${initiator.method_5477().string} + ${player.method_5477().string} joined ${invitation.mode.displayName}")
        }

        // True only when both players were added to the queue together.
        return success
    }

    /**
     * Decline an invitation
     */
    fun declineInvitation(player: class_3222, invitationId: UUID): Boolean {
        val invitation = pendingInvitations[invitationId]

        if (invitation == null) {
            player.method_43496(
                class_2561.method_43470("Cette invitation n'existe plus!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // declineInvitation does not compare the caller with partnerId; any player with the id
        // reaches this point.
        player.method_43496(
            class_2561.method_43470("Vous avez refuse l'invitation.")
                .method_27694 { it.method_36139(0xFFAA00) }
        )

        // Cancel the invitation and notify the initiator
        cancelInvitation(invitationId, "${player.method_5477().string} a refuse l'invitation")
        // The decliner's name goes into the reason, so the initiator sees who refused.
        return true
    }

    /**
     * Cancel an invitation
     */
    fun cancelInvitation(invitationId: UUID, reason: String) {
        // remove returns null when another path already cleared this id, so repeated cancels, for
        // example the sweep and a decline close together, do nothing.
        val invitation = pendingInvitations.remove(invitationId) ?: return

        // Both per-player entries are freed, so either player can send or receive a new invitation
        // at once.
        playerPendingInvite.remove(invitation.partnerId)
        playerSentInvite.remove(invitation.initiatorId)

        // Notify initiator if online
        val server = server() ?: return
        // The maps are cleared before the server lookup, so a missing server only skips the notice
        // and the log line; the partner is never notified here.
        val initiator = server.method_3760().method_14602(invitation.initiatorId)

        if (initiator != null) {
            initiator.method_43496(
                class_2561.method_43470("Invitation annulee: $reason")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
        }

        // Logged only when the invitation existed and a server was found.
        PokemonLeagueMod.LOGGER.info("2v2 invitation cancelled: ${invitation.invitationId} - $reason")
    }

    /**
     * Check if player has a pending invitation RECEIVED
     */
    fun hasPendingInvite(playerId: UUID): Boolean {
        // True while the player is the partner of an open invitation.
        return playerPendingInvite.containsKey(playerId)
    }

    /**
     * Check if player has a pending invitation SENT
     */
    fun hasSentInvite(playerId: UUID): Boolean {
        // True while the player is the initiator of an open invitation.
        return playerSentInvite.containsKey(playerId)
    }

    /**
     * Get player's pending invitation received
     */
    fun getPendingInvite(playerId: UUID): RankedInvitation? {
        // Returns null when either the per-player entry or the invitation itself is missing.
        val invitationId = playerPendingInvite[playerId] ?: return null
        return pendingInvitations[invitationId]
    }

    /**
     * Handle player disconnect - cancel any invitations
     */
    fun handlePlayerDisconnect(playerId: UUID) {
        // Cancel invitation if player was the initiator
        playerSentInvite[playerId]?.let { invitationId ->
            cancelInvitation(invitationId, "Joueur deconnecte")
        }

        // Cancel invitation if player was the receiver
        playerPendingInvite[playerId]?.let { invitationId ->
            cancelInvitation(invitationId, "Joueur deconnecte")
        }
    }

    /**
     * Clear all invitations and stop the expiration loop
     */
    fun clearAll() {
        // Nothing is sent to any player; all open invitations simply vanish.
        pendingInvitations.clear()
        playerPendingInvite.clear()
        playerSentInvite.clear()
        // Stops the sweep chain at its next run (see the guard in checkExpiredInvitations).
        isChecking = false
    }
}
