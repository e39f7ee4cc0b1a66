package com.evtator.pokemonleague.profile

import com.evtator.pokemonleague.ranked.RankedStats
import kotlinx.serialization.Serializable

/**
 * Profil complet du joueur
 */
@Serializable
data class PlayerProfile(
    val playerId: String,
    var playerName: String,

    // Statistiques générales
    val badges: BadgeCollection = BadgeCollection(),
    var totalBattlesWon: Int = 0,
    var totalBattlesLost: Int = 0,
    var totalCreditsEarned: Int = 0,
    var totalCreditsSpent: Int = 0,

    val gymStats: MutableMap<String, GymStats> = mutableMapOf(),
    var leagueAttempts: Int = 0,
    var leagueFailed: Int = 0,
    var leagueSuccessful: Int = 0,
    var leagueBestStage: Int = 0,

    val duelStats: DuelStats = DuelStats(),
    // Stats Classé
    val rankedStats: RankedStats = RankedStats(),
    val tournamentStats: TournamentStats = TournamentStats(),

    // Temps de jeu
    var totalPlaytimeMinutes: Long = 0
)
