/*
 * Holds serializable, mutable reward lists for the top three places, each empty by default.
 */
package com.evtator.pokemonleague.tournament

import kotlinx.serialization.Serializable

@Serializable
data class TournamentRewards(
    val firstPlace: MutableList<TournamentRewardItem> = mutableListOf(),
    val secondPlace: MutableList<TournamentRewardItem> = mutableListOf(),
    val thirdPlace: MutableList<TournamentRewardItem> = mutableListOf()
) {
    fun getRewardsForPlace(place: Int): List<TournamentRewardItem> {
        // Places outside 1 to 3, such as 0 or 4, get an empty list.
        return when (place) {
            1 -> firstPlace
            2 -> secondPlace
            3 -> thirdPlace
            else -> emptyList()
        }
    }
}
