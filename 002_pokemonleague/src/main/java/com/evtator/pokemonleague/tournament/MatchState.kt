package com.evtator.pokemonleague.tournament

/**
 * Constants are declared in lifecycle order, so reordering them changes their ordinals.
 */
enum class MatchState {
    PENDING,           // Not started
    WAITING_PLAYERS,   // Waiting for players
    COUNTDOWN,         // Countdown before the battle
    IN_BATTLE,         // Battle in progress
    BETWEEN_GAMES,     // Between games of a series
    RECONNECTING,      // Waiting for disconnected players
    COMPLETED          // Match finished
}
