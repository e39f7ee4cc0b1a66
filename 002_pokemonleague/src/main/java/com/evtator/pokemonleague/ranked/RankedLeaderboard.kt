/*
 * Builds the ranked 1v1 and 2v2 leaderboards from player profiles that PlayerProfileManager
 * returns. It numbers each profile in list order as a LeaderboardEntry and renders the entries as
 * class_2561 lines for a player, as plain string lines for the HUD, or as aggregate
 * LeaderboardStats. The object keeps no state of its own, so every call reads the profile data
 * again. Each feature has a separate 1v1 and 2v2 variant or takes an is2v2 flag, and only the
 * stats fields read differ between the two modes.
 */
package com.evtator.pokemonleague.ranked

import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.util.UUID

/**
 * Système de leaderboard pour le classement ranked
 */
object RankedLeaderboard {

    /**
     * One numbered row of a leaderboard; position is 1-based, and winRate is taken as-is from the
     * mode's stats getter.
     */
    data class LeaderboardEntry(
        val position: Int,
        val playerId: UUID,
        val playerName: String,
        val elo: Int,
        val rank: RankedRank,
        val wins: Int,
        val losses: Int,
        val winRate: Double
    )

    /**
     * Récupère le top N en 1v1
     */
    fun getTop1v1(count: Int = 10): List<LeaderboardEntry> {
        /**
         * Position comes only from list index, so the order of getTopRanked1v1 decides the
         * ranking; UUID.fromString throws on a malformed stored playerId, which aborts the whole
         * list.
         */
        return PlayerProfileManager.getTopRanked1v1(count).mapIndexed { index, profile ->
            val stats = profile.rankedStats
            LeaderboardEntry(
                position = index + 1,
                playerId = UUID.fromString(profile.playerId),
                playerName = profile.playerName,
                elo = stats.elo1v1,
                rank = stats.getRank1v1(),
                wins = stats.wins1v1,
                losses = stats.losses1v1,
                winRate = stats.getWinRate1v1()
            )
        }
    }

    /**
     * Récupère le top N en 2v2
     */
    fun getTop2v2(count: Int = 10): List<LeaderboardEntry> {
        // Same mapping as getTop1v1 but reading the 2v2 fields, so entry positions again follow
        // the manager's list order.
        return PlayerProfileManager.getTopRanked2v2(count).mapIndexed { index, profile ->
            val stats = profile.rankedStats
            LeaderboardEntry(
                position = index + 1,
                playerId = UUID.fromString(profile.playerId),
                playerName = profile.playerName,
                elo = stats.elo2v2,
                rank = stats.getRank2v2(),
                wins = stats.wins2v2,
                losses = stats.losses2v2,
                winRate = stats.getWinRate2v2()
            )
        }
    }

    /**
     * Récupère la position d'un joueur en 1v1
     */
    fun getPosition1v1(playerId: UUID): Int? {
        // A null result means the manager gave no position; callers treat null as not ranked.
        return PlayerProfileManager.getRank1v1Position(playerId)
    }

    /**
     * Récupère la position d'un joueur en 2v2
     */
    fun getPosition2v2(playerId: UUID): Int? {
        return PlayerProfileManager.getRank2v2Position(playerId)
    }

    /**
     * Formate une entrée de leaderboard pour l'affichage
     */
    fun formatEntry(entry: LeaderboardEntry, showDetails: Boolean = true): class_2561 {
        // Only positions 1 to 3 get their own colour; every other position shares the last one.
        val medalColor = when (entry.position) {
            1 -> 0xFFD700  // Or
            2 -> 0xC0C0C0  // Argent
            3 -> 0xCD7F32  // Bronze
            else -> 0xFFFFFF
        }

        val baseText = class_2561.method_43470("#${entry.position} ${entry.playerName}")
            .method_27694 { it.method_36139(medalColor) }

        // When showDetails is false, the result is just "#position name", which is the form
        // sendLeaderboardToPlayer uses.
        return if (showDetails) {
            baseText
                .method_10852(class_2561.method_43470(" - ").method_27694 { it.method_36139(0xAAAAAA) })
                .method_10852(class_2561.method_43470(entry.rank.displayName).method_27694 { it.method_10977(entry.rank.color) })
                .method_10852(class_2561.method_43470(" (${entry.elo} ELO)").method_27694 { it.method_36139(0xFFFF55) })
        } else {
            baseText
        }
    }

    /**
     * Envoie le leaderboard à un joueur
     */
    fun sendLeaderboardToPlayer(player: class_3222, is2v2: Boolean = false) {
        // The list size of 10 must match the threshold checked below, or some players would be
        // listed twice or not at all.
        val entries = if (is2v2) getTop2v2(10) else getTop1v1(10)
        val modeText = if (is2v2) "2v2" else "1v1"

        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("=== Top 10 Ranked $modeText ===")
                .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        )

        if (entries.isEmpty()) {
            player.method_43496(
                class_2561.method_43470("Aucun joueur classe!")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        } else {
            entries.forEach { entry ->
                player.method_43496(formatEntry(entry, false))
            }
        }

        // Afficher la position du joueur s'il n'est pas dans le top 10
        val playerId = player.method_5667()
        val position = if (is2v2) {
            getPosition2v2(playerId)
        } else {
            getPosition1v1(playerId)
        }

        // A player already shown in the top 10 is not repeated, and a null position shows nothing;
        // position 10 adds no line, while 11 adds "Votre position: #11".
        if (position != null && position > 10) {
            player.method_43496(class_2561.method_43473())
            player.method_43496(
                class_2561.method_43470("Votre position: #$position")
                    .method_27694 { it.method_36139(0x55FFFF) }
            )
        }

        player.method_43496(class_2561.method_43473())
    }

    /**
     * Récupère un résumé formaté pour le HUD
     */
    fun getHudSummary(is2v2: Boolean = false): List<String> {
        // The result always has at least three lines: the header, a blank line, then up to five
        // entries or the "Aucun joueur" placeholder.
        val entries = if (is2v2) getTop2v2(5) else getTop1v1(5)
        val modeText = if (is2v2) "2v2" else "1v1"

        val lines = mutableListOf<String>()
        lines.add("Top 5 Ranked $modeText")
        lines.add("")

        if (entries.isEmpty()) {
            lines.add("Aucun joueur")
        } else {
            entries.forEach { entry ->
                lines.add("#${entry.position} ${entry.playerName} - ${entry.elo}")
            }
        }

        return lines
    }

    /**
     * Vérifie si un joueur est dans le top N
     */
    fun isInTop(playerId: UUID, n: Int = 10, is2v2: Boolean = false): Boolean {
        val position = if (is2v2) {
            getPosition2v2(playerId)
        } else {
            getPosition1v1(playerId)
        }

        // With n = 10, position 10 gives true and 11 gives false; an unranked player (null) is
        // never in the top.
        return position != null && position <= n
    }

    /**
     * Récupère le joueur actuellement en #1
     */
    fun getTopPlayer(is2v2: Boolean = false): LeaderboardEntry? {
        val top = if (is2v2) getTop2v2(1) else getTop1v1(1)
        // Returns null when the manager returns no profiles.
        return top.firstOrNull()
    }

    /**
     * Notifie les joueurs d'un changement de #1
     */
    fun broadcastTopPlayerChange(newTopPlayer: String, is2v2: Boolean, server: MinecraftServer) {
        val modeText = if (is2v2) "2v2" else "1v1"

        // The message is built separately inside the loop for each player in the list from
        // method_3760().method_14571().
        server.method_3760().method_14571().forEach { player ->
            player.method_43496(
                class_2561.method_43470("$newTopPlayer est maintenant #1 en Ranked $modeText!")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
            )
        }
    }

    /**
     * Récupère les statistiques globales du leaderboard
     */
    fun getLeaderboardStats(is2v2: Boolean = false): LeaderboardStats {
        // Only profiles with at least one win or loss in the chosen mode count towards any of the
        // stats.
        val profiles = PlayerProfileManager.getAllProfiles().filter {
            val stats = it.rankedStats
            if (is2v2) {
                stats.wins2v2 + stats.losses2v2 > 0
            } else {
                stats.wins1v1 + stats.losses1v1 > 0
            }
        }

        // This early return is required because maxOf throws NoSuchElementException on an empty
        // list, and average on an empty list gives NaN.
        if (profiles.isEmpty()) {
            return LeaderboardStats(
                totalPlayers = 0,
                averageElo = 0,
                highestElo = 0,
                totalMatches = 0.0
            )
        }

        val totalPlayers = profiles.size
        val averageElo = profiles.map {
            if (is2v2) it.rankedStats.elo2v2 else it.rankedStats.elo1v1
        }.average()

        val highestElo = profiles.maxOf {
            if (is2v2) it.rankedStats.elo2v2 else it.rankedStats.elo1v1
        }

        val totalMatches = profiles.sumOf {
            val stats = it.rankedStats
            if (is2v2) stats.wins2v2 + stats.losses2v2 else stats.wins1v1 + stats.losses1v1
        }

        return LeaderboardStats(
            totalPlayers = totalPlayers,
            averageElo = averageElo.toInt(),
            highestElo = highestElo,
            totalMatches = totalMatches / 2.0
        )
    }

    /**
     * Aggregate figures for one mode; every field is zero when no profile has played that mode.
     */
    data class LeaderboardStats(
        val totalPlayers: Int,
        val averageElo: Int,
        val highestElo: Int,
        val totalMatches: Double
    )
}
