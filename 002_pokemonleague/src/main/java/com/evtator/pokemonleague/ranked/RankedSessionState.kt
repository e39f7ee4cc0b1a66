package com.evtator.pokemonleague.ranked

/**
 * Lifecycle states of a ranked session.
 */
enum class RankedSessionState {
    /**
     * New sessions start in COUNTDOWN unless another state is passed.
     */
    COUNTDOWN,
    IN_BATTLE,
    FINISHED,
    CANCELLED
}
