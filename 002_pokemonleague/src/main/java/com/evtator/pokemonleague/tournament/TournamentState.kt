package com.evtator.pokemonleague.tournament

/**
 * Tournament lifecycle states.
 */
enum class TournamentState {
    /** Tournament created, registration closed */
    CREATED,

    /** Registration is open for players to join */
    REGISTRATION,

    /** Transitioning to in-progress */
    STARTING,

    /** Tournament is actively running matches */
    IN_PROGRESS,

    /** Tournament complete, running end ceremony */
    CEREMONY,

    /** Tournament finished */
    FINISHED
}
