/*
 * Lists the phases a duel session moves through, from waiting to finished.
 */
package com.evtator.pokemonleague.duel

enum class DuelState {
    WAITING_READY,
    COUNTDOWN,
    IN_BATTLE,
    BETWEEN_MATCHES,
    FINISHED
}
