package com.evtator.pokemonleague.economy

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded config take these defaults; rank-name keys match case-sensitively.
 */
@Serializable
data class RankedRewardsConfig(
	val entryFee: Int = 100,
	val victoryReward: Int = 250,
	val rankMultipliers: Map<String, Double> = mapOf(
		"BRONZE" to 1.0,
		"SILVER" to 1.2,
		"GOLD" to 1.5,
		"PLATINUM" to 2.0,
		"DIAMOND" to 2.5,
		"MASTER" to 3.0,
		"GRANDMASTER" to 4.0
	),
	val streakBonus: Int = 50,
	val maxStreakBonus: Int = 500
)
