/*
 * Keeps one player's ranking record, with separate Elo, win and loss counters, streaks and peak
 * Elo for 1v1 and 2v2, plus season and reward fields. Ranked Elo changes go through the add/remove
 * helpers or recordRankedWin/recordRankedLoss. Gains can raise the stored peak, losses floor Elo
 * at zero, and each of these stamps lastRankedMatch. Unranked results only bump counters, rank
 * lookups delegate to RankedRank.fromElo, and resetForNewSeason rewinds Elo and peaks to a base
 * value.
 */
package com.evtator.pokemonleague.ranked

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so stored data missing a key decodes to that default.
 */
@Serializable
data class RankedStats(
    var elo1v1: Int = 100,
    var elo2v2: Int = 100,
    var wins1v1: Int = 0,
    var losses1v1: Int = 0,
    var wins2v2: Int = 0,
    var losses2v2: Int = 0,
    var unrankedWins1v1: Int = 0,
    var unrankedLosses1v1: Int = 0,
    var unrankedWins2v2: Int = 0,
    var unrankedLosses2v2: Int = 0,
    var currentSeason: Int = 0,
    var highestElo1v1: Int = 100,
    var highestElo2v2: Int = 100,
    var lastSeasonRewardsClaimed: Int = 0,
    var currentWinStreak1v1: Int = 0,
    var currentWinStreak2v2: Int = 0,
    var bestWinStreak1v1: Int = 0,
    var bestWinStreak2v2: Int = 0,
    var lastRankedMatch: Long? = null,
    var pendingRewards: String? = null,
    var pendingCredits: Int = 0,
    var totalRankedStarted: Int = 0
) {
    fun addElo1v1(amount: Int) {
        elo1v1 += amount
        // The peak only moves on gains: Elo 150 with peak 140 plus 20 gives 170, and the peak
        // becomes 170.
        if (elo1v1 > highestElo1v1) {
            highestElo1v1 = elo1v1
        }
        lastRankedMatch = System.currentTimeMillis()
    }
    
    fun addElo2v2(amount: Int) {
        elo2v2 += amount
        if (elo2v2 > highestElo2v2) {
            highestElo2v2 = elo2v2
        }
        lastRankedMatch = System.currentTimeMillis()
    }
    
    /**
     * Unlike recordRankedLoss, this leaves the loss counter and win streak untouched.
     */
    fun removeElo1v1(amount: Int) {
        // The result is floored at zero: Elo 30 minus 50 stores 0.
        elo1v1 = maxOf(0, elo1v1 - amount)
        lastRankedMatch = System.currentTimeMillis()
    }
    
    fun removeElo2v2(amount: Int) {
        elo2v2 = maxOf(0, elo2v2 - amount)
        lastRankedMatch = System.currentTimeMillis()
    }
    
    // Statistiques calculées
    val totalRankedWins: Int get() = wins1v1 + wins2v2
    val totalRankedLosses: Int get() = losses1v1 + losses2v2
    val totalUnrankedWins: Int get() = unrankedWins1v1 + unrankedWins2v2
    val totalUnrankedLosses: Int get() = unrankedLosses1v1 + unrankedLosses2v2
    
    fun getWinRate1v1(): Double {
        val total = wins1v1 + losses1v1
        // For example, 3 wins and 1 loss gives 75.0, and with no games the guard returns 0.0
        // instead of dividing by zero.
        return if (total > 0) (wins1v1.toDouble() / total) * 100 else 0.0
    }
    
    fun getWinRate2v2(): Double {
        val total = wins2v2 + losses2v2
        return if (total > 0) (wins2v2.toDouble() / total) * 100 else 0.0
    }
    
    fun getRank1v1(): RankedRank = RankedRank.fromElo(elo1v1)
    fun getRank2v2(): RankedRank = RankedRank.fromElo(elo2v2)
    
    fun getHighestRank(): RankedRank {
        val highest1v1 = RankedRank.fromElo(highestElo1v1)
        val highest2v2 = RankedRank.fromElo(highestElo2v2)
        // Tiers are compared by their minElo, and a tie keeps the 1v1 tier.
        return if (highest1v1.minElo >= highest2v2.minElo) highest1v1 else highest2v2
    }
    
    // Gestion des victoires/défaites ranked
    fun recordRankedWin(is2v2: Boolean, eloGain: Int) {
        // One call updates the mode's win count, Elo, current streak, best streak and peak Elo
        // together.
        if (is2v2) {
            wins2v2++
            elo2v2 += eloGain
            currentWinStreak2v2++
            if (currentWinStreak2v2 > bestWinStreak2v2) {
                bestWinStreak2v2 = currentWinStreak2v2
            }
            if (elo2v2 > highestElo2v2) {
                highestElo2v2 = elo2v2
            }
        } else {
            wins1v1++
            elo1v1 += eloGain
            currentWinStreak1v1++
            if (currentWinStreak1v1 > bestWinStreak1v1) {
                bestWinStreak1v1 = currentWinStreak1v1
            }
            if (elo1v1 > highestElo1v1) {
                highestElo1v1 = elo1v1
            }
        }
        lastRankedMatch = System.currentTimeMillis()
    }
    
    fun recordRankedLoss(is2v2: Boolean, eloLoss: Int) {
        if (is2v2) {
            losses2v2++
            elo2v2 = maxOf(0, elo2v2 - eloLoss)
            // A loss zeroes only this mode's current streak, and bestWinStreak2v2 keeps its value.
            currentWinStreak2v2 = 0
        } else {
            losses1v1++
            elo1v1 = maxOf(0, elo1v1 - eloLoss)
            currentWinStreak1v1 = 0
        }
        lastRankedMatch = System.currentTimeMillis()
    }
    
    // Gestion des matchs non-ranked
    fun recordUnrankedWin(is2v2: Boolean) {
        // Unranked results leave Elo, streaks and lastRankedMatch unchanged.
        if (is2v2) {
            unrankedWins2v2++
        } else {
            unrankedWins1v1++
        }
    }
    
    fun recordUnrankedLoss(is2v2: Boolean) {
        if (is2v2) {
            unrankedLosses2v2++
        } else {
            unrankedLosses1v1++
        }
    }
    
    // Reset saisonnier
    fun resetForNewSeason(newSeason: Int, baseElo: Int) {
        // All win/loss counters, best streaks and reward fields survive the reset. Because the
        // peaks drop to baseElo, getHighestRank then reflects only the new season.
        elo1v1 = baseElo
        elo2v2 = baseElo
        highestElo1v1 = baseElo
        highestElo2v2 = baseElo
        currentWinStreak1v1 = 0
        currentWinStreak2v2 = 0
        currentSeason = newSeason
    }
}
