package com.evtator.pokemonleague.duel

/**
 * Duel series format.
 * @property winsNeeded Number of wins required to win the series
 * @property displayName Display name for the format
 */
enum class BestOf(val winsNeeded: Int, val displayName: String) {
    /**
     * Each format's win count is a strict majority of its maximum games: 1 of 1, 2 of 3, 3 of 5.
     */
    BO1(1, "BO1"),
    BO3(2, "BO3"),
    BO5(3, "BO5")
}
