package com.evtator.pokemonleague.ranked

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.economy.EconomyManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_2561
import net.minecraft.class_3222
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object RankedQueue {
    /**
     * Each mode's list is filled in init, so `queues[mode]` is never null for an enum entry. The
     * lists themselves are plain mutable lists.
     */
    private val queues = ConcurrentHashMap<QueueMode, MutableList<QueueEntry>>()
    /**
     * A 2v2 entry sits once in its mode list but is keyed here under both the leader's and the
     * partner's UUID.
     */
    private val playerInQueue = ConcurrentHashMap<UUID, QueueEntry>()
    
    init {
        QueueMode.entries.forEach { mode ->
            queues[mode] = mutableListOf()
        }
    }
    
    /**
     * Add a player to the queue
     */
    fun addToQueue(player: class_3222, mode: QueueMode, partner: class_3222? = null): Boolean {
        val playerId = player.method_5667()
        
        // Check if already in queue
        if (isInQueue(playerId)) {
            // Nothing is changed when the call is refused.
            return false
        }
        
        // If 2v2, check partner isn't in queue
        if (mode.is2v2 && partner != null) {
            if (isInQueue(partner.method_5667())) {
                return false
            }
        }
        
        // A ranked entry costs each of its players the economy's entry fee
        if (mode.isRanked && !chargeEntryFee(listOfNotNull(player, partner))) {
            return false
        }
        
        // Get player stats
        val playerName = player.method_5477().string
        val profile = PlayerProfileManager.getOrCreateProfile(playerId, playerName)
        val elo = if (mode.is2v2) profile.rankedStats.elo2v2 else profile.rankedStats.elo1v1
        
        // Calculate average party level
        val avgLevel = calculateAveragePokemonLevel(player)
        
        // Create queue entry
        val entry = QueueEntry(
            playerId = playerId,
            playerName = playerName,
            mode = mode,
            elo = elo,
            averagePokemonLevel = avgLevel,
            partnerId = partner?.method_5667(),
            partnerName = partner?.method_5477()?.string
        )
        
        queues[mode]?.add(entry)
        playerInQueue[player.method_5667()] = entry
        if (partner != null) {
            // The partner maps to the same entry, so isInQueue and removeFromQueue work from
            // either UUID.
            playerInQueue[partner.method_5667()] = entry
        }
        
        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} joined ${mode.displayName} queue (ELO: $elo, Avg Level: $avgLevel)")
        
        return true
    }
    
    /**
     * Charges the ranked entry fee to each player; if one can't pay, those already charged are
     * refunded and all are told.
     */
    private fun chargeEntryFee(players: List<class_3222>): Boolean {
        val paid = players.takeWhile { EconomyManager.chargeRankedEntryFee(it) }
        if (paid.size == players.size) return true
        paid.forEach { EconomyManager.refundRankedEntryFee(it) }
        val fee = EconomyBridge.formatBalance(EconomyManager.getRankedEntryFee().toLong())
        players.forEach { it.method_43496(class_2561.method_43470("${players[paid.size].method_5477().string} n'a pas assez de Pokedollars! ($fee requis)").method_27694 { s -> s.method_36139(0xFF5555) }) }
        return false
    }
    
    /**
     * Refunds the ranked entry fee to the online players of an entry or match that was not played.
     */
    fun refundEntryFee(mode: QueueMode, playerIds: List<UUID>) {
        if (!mode.isRanked) return
        playerIds.mapNotNull { server()?.method_3760()?.method_14602(it) }.forEach { EconomyManager.refundRankedEntryFee(it) }
    }
    
    /**
     * Puts a matched entry back as it was (its partner and join time kept), with no new fee.
     */
    fun requeue(entry: QueueEntry) {
        queues[entry.mode]?.add(entry)
        listOfNotNull(entry.playerId, entry.partnerId).forEach { playerInQueue[it] = entry }
    }
    
    /**
     * Remove a player from the queue; a ranked entry that leaves unplayed is refunded.
     */
    fun removeFromQueue(playerId: UUID, refund: Boolean = true): Boolean {
        // Either the leader's or the partner's UUID finds the shared entry. The list removal
        // matches on the leader's ID, so the whole team leaves together.
        val entry = playerInQueue.remove(playerId) ?: return false
        if (refund) refundEntryFee(entry.mode, listOfNotNull(entry.playerId, entry.partnerId))
        queues[entry.mode]?.removeIf { it.playerId == entry.playerId }
        // Drops the leader's key when the call came in with the partner's UUID.
        playerInQueue.remove(entry.playerId)
        
        if (entry.partnerId != null) {
            playerInQueue.remove(entry.partnerId)
        }
        
        PokemonLeagueMod.LOGGER.info("Player $playerId removed from ${entry.mode.displayName} queue")
        return true
    }
    
    /**
     * Check if a player is in any queue
     */
    fun isInQueue(playerId: UUID): Boolean {
        return playerInQueue.containsKey(playerId)
    }
    
    /**
     * Get queue entry for a player
     */
    fun getQueueEntry(playerId: UUID): QueueEntry? {
        return playerInQueue[playerId]
    }
    
    /**
     * Get all queue entries for a mode
     */
    fun getQueueEntries(mode: QueueMode): List<QueueEntry> {
        // Returns a copy, so callers can iterate while the queue changes.
        return queues[mode]?.toList() ?: emptyList()
    }
    
    /**
     * Get queue size for a mode
     */
    fun getQueueSize(mode: QueueMode): Int {
        return queues[mode]?.size ?: 0
    }
    
    /**
     * Process all queues and find matches
     */
    fun processQueue(config: RankedConfig): List<MatchResult> {
        val matches = mutableListOf<MatchResult>()
        
        for (mode in QueueMode.entries) {
            val queue = queues[mode] ?: continue
            if (queue.isEmpty()) continue
            
            // Matching finishes before any removal, so the live list is not modified while it is
            // being read.
            val modeMatches = if (mode.is2v2) findMatches2v2(queue, config) else findMatches1v1(queue, config)
            
            matches.addAll(modeMatches)
            
            // Remove matched players from queue
            modeMatches.forEach { match ->
                match.team1.forEach { removeFromQueue(it.playerId, refund = false) }
                // In 2v2 the partner entries were built during matching. Removing the leader
                // already dropped the partner's key, so that call returns false and changes
                // nothing.
                match.team2.forEach { removeFromQueue(it.playerId, refund = false) }
            }
        }
        
        return matches
    }
    
    /**
     * Find 1v1 matches
     */
    private fun findMatches1v1(queue: List<QueueEntry>, config: RankedConfig): List<MatchResult> {
        val matches = mutableListOf<MatchResult>()
        val matched = mutableSetOf<UUID>()
        
        // Sort by join time (FIFO)
        val sortedQueue = queue.sortedBy { it.joinedAt }
        
        for (entry in sortedQueue) {
            if (entry.playerId in matched) continue
            
            // Candidates keep join order and exclude the player and anyone already paired in this
            // pass.
            val availableOpponents = sortedQueue.filter { 
                it.playerId != entry.playerId && it.playerId !in matched 
            }
            
            val opponent = RankedMatchmaker.findMatch1v1(entry, availableOpponents, config)
            
            if (opponent != null) {
                matches.add(MatchResult(
                    mode = entry.mode,
                    team1 = listOf(entry),
                    team2 = listOf(opponent)
                ))
                // Both are marked so neither is offered again in this pass.
                matched.add(entry.playerId)
                matched.add(opponent.playerId)
            }
        }
        
        return matches
    }
    
    /**
     * Find 2v2 matches
     */
    private fun findMatches2v2(queue: List<QueueEntry>, config: RankedConfig): List<MatchResult> {
        val matches = mutableListOf<MatchResult>()
        val matched = mutableSetOf<UUID>()
        
        // Only consider teams with partners
        val teams = queue.filter { it.partnerId != null }
            .distinctBy { listOf(it.playerId, it.partnerId!!).sorted().joinToString("") }
            .sortedBy { it.joinedAt }
        
        for (team1Entry in teams) {
            if (team1Entry.playerId in matched || team1Entry.partnerId in matched) continue
            
            // Skips any team that shares a member with team1 or has a member already paired.
            val availableOpponents = teams.filter {
                it.playerId != team1Entry.playerId && 
                it.partnerId != team1Entry.playerId &&
                it.playerId != team1Entry.partnerId &&
                it.partnerId != team1Entry.partnerId &&
                it.playerId !in matched &&
                it.partnerId !in matched
            }
            
            val opposingTeam = RankedMatchmaker.findMatch2v2(team1Entry, availableOpponents, config)
            
            if (opposingTeam != null) {
                // The partner has no entry of its own in the list, so it is built from its own
                // 2v2 ELO and the leader's level.
                val team1 = listOf(
                    team1Entry,
                    QueueEntry(
                        playerId = team1Entry.partnerId!!,
                        playerName = team1Entry.partnerName ?: "Unknown",
                        mode = team1Entry.mode,
                        elo = PlayerProfileManager.getProfile(team1Entry.partnerId)?.rankedStats?.elo2v2 ?: team1Entry.elo,
                        averagePokemonLevel = team1Entry.averagePokemonLevel
                    )
                )
                val team2 = listOf(
                    opposingTeam,
                    QueueEntry(
                        playerId = opposingTeam.partnerId!!,
                        playerName = opposingTeam.partnerName ?: "Unknown",
                        mode = opposingTeam.mode,
                        elo = PlayerProfileManager.getProfile(opposingTeam.partnerId)?.rankedStats?.elo2v2 ?: opposingTeam.elo,
                        averagePokemonLevel = opposingTeam.averagePokemonLevel
                    )
                )
                
                matches.add(MatchResult(
                    mode = team1Entry.mode,
                    team1 = team1,
                    team2 = team2
                ))
                
                matched.add(team1Entry.playerId)
                matched.add(team1Entry.partnerId)
                matched.add(opposingTeam.playerId)
                matched.add(opposingTeam.partnerId)
            }
        }
        
        return matches
    }
    
    /**
     * Calculate average Pokemon level in party
     */
    private fun calculateAveragePokemonLevel(player: class_3222): Int {
        try {
            val storage = Cobblemon.storage
            val party = storage.getParty(player)
            val levels = party.mapNotNull { it.level }
            // An empty party counts as level 50. The average truncates, e.g. levels 10 and 11 give
            // 10.
            return if (levels.isEmpty()) 50 else levels.average().toInt()
        } catch (e: Exception) {
            // Any failure reading party storage also yields 50.
            return 50 // Default level
        }
    }
    
    /**
     * Clear all queues
     */
    fun clearAllQueues() {
        // Lists are cleared rather than removed, so every mode keeps a non-null list.
        queues.values.flatten().forEach { refundEntryFee(it.mode, listOfNotNull(it.playerId, it.partnerId)) }
        queues.values.forEach { it.clear() }
        playerInQueue.clear()
    }
}
