package com.evtator.pokemonleague.ranked

import java.util.UUID

/**
 * Represents a pending 2v2 invitation between two players
 */
data class RankedInvitation(
    val invitationId: UUID = UUID.randomUUID(),
    val mode: QueueMode,
    val initiatorId: UUID,       // Player who sent the invitation
    val initiatorName: String,
    val partnerId: UUID,         // Player who must accept
    val partnerName: String,
    val createdAt: Long = System.currentTimeMillis(),
    val timeoutSeconds: Int = 30
) {
    /**
     * Check if this invitation has expired
     */
    fun isExpired(): Boolean {
        val now = System.currentTimeMillis()
        // Multiplying by 1000L keeps the sum in Long; with the default 30 s this is createdAt +
        // 30000 ms.
        val expireTime = createdAt + (timeoutSeconds * 1000L)
        return now > expireTime
    }

    /**
     * Get remaining time in seconds
     */
    fun getRemainingSeconds(): Int {
        val now = System.currentTimeMillis()
        val expireTime = createdAt + (timeoutSeconds * 1000L)
        // Division truncates, so 29999 ms left reads 29; after expiry this goes negative and is
        // clamped to 0.
        val remaining = ((expireTime - now) / 1000).toInt()
        return maxOf(0, remaining)
    }
}
