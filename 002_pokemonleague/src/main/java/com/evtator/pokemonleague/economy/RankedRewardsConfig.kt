package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded config take these defaults; rank-name keys (RankedRank names) match
 * case-sensitively, and a rank with no key (POKE_BALL) gets 1.0.
 */
@Serializable
data class RankedRewardsConfig(
	val entryFee: Int = 100,
	val victoryReward: Int = 250,
	val rankMultipliers: Map<String, Double> = mapOf(
		"SUPER_BALL" to 1.0,
		"HYPER_BALL" to 1.2,
		"ULTRA_BALL" to 1.5,
		"MASTER_BALL" to 2.0,
		"SAFARI_BALL" to 2.5,
		"CHERISH_BALL" to 3.0,
		"POKEMON_MASTER" to 4.0
	),
	val streakBonus: Int = 50,
	val maxStreakBonus: Int = 500
)
