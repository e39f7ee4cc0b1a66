/*
 * Maps an ELO rating onto eight rank tiers, ordered by ascending minimum ELO, each with a color
 * and icon name. It also walks that order to find the next tier and the ELO still needed to reach
 * it.
 */
package com.evtator.pokemonleague.ranked

import net.minecraft.class_124

enum class RankedRank(
    val displayName: String,
    val minElo: Int,
    val maxElo: Int,
    val color: class_124,
    val icon: String
) {
    POKE_BALL("Poke Ball", 0, 99, class_124.field_1061, "pokeball"),
    SUPER_BALL("Super Ball", 100, 149, class_124.field_1078, "greatball"),
    HYPER_BALL("Hyper Ball", 150, 199, class_124.field_1054, "ultraball"),
    ULTRA_BALL("Ultra Ball", 200, 299, class_124.field_1063, "ultraball"),
    MASTER_BALL("Master Ball", 300, 399, class_124.field_1064, "masterball"),
    SAFARI_BALL("Safari Ball", 400, 499, class_124.field_1060, "safariball"),
    CHERISH_BALL("Cherish Ball", 500, 699, class_124.field_1065, "cherishball"),
    POKEMON_MASTER("Pokemon Master", 700, Int.MAX_VALUE, class_124.field_1076, "masterball");
    
    val formattedName: String
        get() = "$color$displayName"
    
    fun isHigherThan(other: RankedRank): Boolean {
        // Compares by minimum ELO only, which matches declaration order because the tiers are
        // listed in ascending minElo.
        return this.minElo > other.minElo
    }
    
    companion object {
        /**
         * Get rank from ELO rating
         */
        fun fromElo(elo: Int): RankedRank {
            // Picks the last tier whose minimum the rating reaches, so 250 gives ULTRA_BALL;
            // maxElo is not consulted, and a negative rating falls back to POKE_BALL.
            return entries.findLast { elo >= it.minElo } ?: POKE_BALL
        }
        
        /**
         * Get next rank
         */
        fun RankedRank.nextRank(): RankedRank? {
            val currentIndex = entries.indexOf(this)
            // POKEMON_MASTER is the last entry, so it has no next rank.
            return if (currentIndex < entries.size - 1) {
                entries[currentIndex + 1]
            } else {
                null
            }
        }
        
        /**
         * Get ELO needed for next rank
         */
        fun RankedRank.eloToNextRank(currentElo: Int): Int? {
            val next = nextRank() ?: return null
            // For example, 250 as ULTRA_BALL against MASTER_BALL's minimum of 300 gives 50.
            return next.minElo - currentElo
        }
    }
}
