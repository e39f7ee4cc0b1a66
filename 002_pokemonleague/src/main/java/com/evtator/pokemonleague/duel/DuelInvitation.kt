/*
 * Holds a pending duel invitation. The invited players are both teams' ids minus the initiator;
 * accept records only those players in acceptedPlayers, and allAccepted turns true once every one
 * of them is in that set.
 */
package com.evtator.pokemonleague.duel

import java.util.UUID

/**
 * Representa um convite pendente para um duelo
 */
data class DuelInvitation(
    val invitationId: UUID = UUID.randomUUID(),
    val mode: DuelMode,
    val bestOf: BestOf,
    val arenaId: String,
    val initiatorId: UUID,
    val initiatorName: String,
    val team1PlayerIds: List<UUID>,
    val team1PlayerNames: List<String>,
    val team2PlayerIds: List<UUID>,
    val team2PlayerNames: List<String>,
    val acceptedPlayers: MutableSet<UUID> = mutableSetOf(),
    val createdAt: Long = System.currentTimeMillis(),
    val timeoutSeconds: Int = 120 // 2 minutos por padrão
) {
    /**
     * Recomputed on every access; remove drops only the first occurrence of initiatorId.
     */
    val allInvitedPlayerIds: List<UUID> get() {
        return (team1PlayerIds + team2PlayerIds).toMutableList().apply {
            // Remover o iniciador da lista de convidados
            remove(initiatorId)
        }
    }

    fun allAccepted(): Boolean {
        // With no other invited players the list is empty and all() returns true.
        return allInvitedPlayerIds.all { it in acceptedPlayers }
    }

    val isExpired: Boolean get() {
        val now = System.currentTimeMillis()
        // Long multiplication, so the default 120 gives 120000 ms.
        val expiresAt = createdAt + (timeoutSeconds * 1000L)
        return now > expiresAt
    }

    fun accept(playerId: UUID): Boolean {
        if (playerId in allInvitedPlayerIds) {
            // Accepting twice still returns true, and the set keeps a single entry.
            acceptedPlayers.add(playerId)
            return true
        }
        return false
    }
}
