package com.evtator.pokemonleague.duel

/**
 * Modos de duelo disponíveis
 */
enum class DuelMode {
    DUEL_1V1,    // 1v1 - 1 jogador por lado
    DUEL_2V2     // 2v2 - 2 jogadores por lado
}
