/*
 * Keeps reward item lists for places one to three, which callers read or replace whole by place
 * number.
 */
package com.evtator.pokemonleague.tournament

import net.minecraft.class_1799

/**
 * Runtime (non-serialized) storage for reward items per place
 */
data class RuntimeRewards(
    var firstPlace: MutableList<class_1799> = mutableListOf(),
    var secondPlace: MutableList<class_1799> = mutableListOf(),
    var thirdPlace: MutableList<class_1799> = mutableListOf()
) {
    /**
     * Places outside 1 to 3 get an empty list; valid places return the stored mutable list itself,
     * so edits to it change the rewards.
     */
    fun getRewardsForPlace(place: Int): List<class_1799> {
        return when (place) {
            1 -> firstPlace
            2 -> secondPlace
            3 -> thirdPlace
            else -> emptyList()
        }
    }

    /**
     * Place numbers outside 1 to 3 are silently ignored, and the given list is stored as is,
     * without copying.
     */
    fun setRewardsForPlace(place: Int, items: MutableList<class_1799>) {
        when (place) {
            1 -> firstPlace = items
            2 -> secondPlace = items
            3 -> thirdPlace = items
        }
    }
}
