package com.evtator.pokemonleague.league

/**
 * Recompense d'une etape
 */
data class StageReward(
    val stageNumber: Int,
    val credits: Int,
    val items: List<String>
)
