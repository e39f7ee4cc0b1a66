/*
 * Stops players in a league, gym, duel, ranked or tournament session from running teleport, home,
 * warp and server-switching commands. tryBlockCommand first asks the five managers whether the
 * player is in a session, then checks the command text against the quit list before the block
 * list. When it blocks, it sends a red notice and a grey quit hint, then logs the command. Each
 * session lookup asks the managers in the same fixed order, so the first match decides which text
 * is used.
 */
package com.evtator.pokemonleague.util

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.ranked.RankedManager
import com.evtator.pokemonleague.tournament.TournamentManager
import net.minecraft.class_2561
import net.minecraft.class_3222
import java.util.Locale
import java.util.UUID

object CommandBlocker {
    // Commands blocked while player is in an active session
    private val BLOCKED_COMMANDS = listOf(
        "spawn",
        "home",
        "sethome",
        "back",
        "tp",
        "tpa",
        "tpaccept",
        "tpahere",
        "tpyes",
        "tpdeny",
        "tpno",
        "warp",
        "warps",
        "rtp",
        "wild",
        "wilderness",
        "randomtp",
        "randomteleport",
        "tppos",
        "tphere",
        "s",
        "hub",
        "lobby",
        "server"
    )

    // Commands that player can still use (quit, etc.)
    private val ALLOWED_COMMANDS = listOf(
        "league quit",
        "ligue quit",
        "gym quit",
        "arene quit",
        "duel quit",
        "combat quit",
        "tournament leave",
        "tournament quit",
        "tournois leave",
        "tournois quit"
    )

    /**
     * Evaluation stops at the first manager that reports the player, so later managers are not
     * queried.
     */
    fun isPlayerInBlockedState(playerId: UUID): Boolean {
        return LeagueManager.isPlayerActive(playerId) ||
                GymManager.isPlayerActive(playerId) ||
                DuelManager.isPlayerInDuel(playerId) ||
                RankedManager.isPlayerInSession(playerId) ||
                TournamentManager.isPlayerInTournament(playerId)
    }

    fun shouldBlockCommand(command: String): Boolean {
        // Locale.ROOT keeps case folding the same on every server locale. List entries carry no
        // slash, so the text only matches when it arrives without one.
        val lowerCommand = command.lowercase(Locale.ROOT).trim()

        // Check if command is in allowed list (like quit commands)
        for (allowed in ALLOWED_COMMANDS) {
            // The quit list is checked first, so it overrides the block list. This is a plain
            // prefix test, so "duel quitnow" is also allowed.
            if (lowerCommand.startsWith(allowed)) {
                return false
            }
        }

        // Check if command is in blocked list
        for (blocked in BLOCKED_COMMANDS) {
            // A command is blocked only on an exact match or when the name is followed by a space.
            // "spawn" and "spawn 2" are blocked, but "spawnpoint" is not, and "s" only catches "s"
            // or "s ...".
            if (lowerCommand == blocked || lowerCommand.startsWith("$blocked ")) {
                return true
            }
        }

        return false
    }

    /**
     * Returns true only when the player is in a session and the command matches. Otherwise it
     * sends nothing and logs nothing.
     */
    fun tryBlockCommand(player: class_3222, command: String): Boolean {
        val playerId = player.method_5667()

        // Check if player is in any blocked state
        if (!isPlayerInBlockedState(playerId)) {
            return false
        }

        // Check if the command should be blocked
        if (!shouldBlockCommand(command)) {
            return false
        }

        // Determine what type of session the player is in for a helpful message
        val sessionType = when {
            // The order matches isPlayerInBlockedState, so a player reported by both the league
            // and the duel manager is told "la Ligue".
            LeagueManager.isPlayerActive(player.method_5667()) -> "la Ligue"
            GymManager.isPlayerActive(player.method_5667()) -> "un defi d'arene"
            DuelManager.isPlayerInDuel(player.method_5667()) -> "un duel"
            RankedManager.isPlayerInSession(player.method_5667()) -> "un combat ranked"
            TournamentManager.isPlayerInTournament(player.method_5667()) -> "un tournoi"
            else -> "un combat"
        }

        player.method_43496(
            class_2561.method_43470("Cette commande est desactivee pendant $sessionType!")
                .method_27694 { it.method_36139(0xFF5555) }
        )

        // Suggest quit command
        val quitCommand = when {
            // Each suggested command starts with an entry from ALLOWED_COMMANDS, so following the
            // hint is never blocked.
            LeagueManager.isPlayerActive(player.method_5667()) -> "/league quit"
            GymManager.isPlayerActive(player.method_5667()) -> "/gym quit"
            DuelManager.isPlayerInDuel(player.method_5667()) -> "/duel quit"
            RankedManager.isPlayerInSession(player.method_5667()) -> "/combat quit"
            TournamentManager.isPlayerInTournament(player.method_5667()) -> "/tournois leave"
            else -> null
        }

        if (quitCommand != null) {
            player.method_43496(
                class_2561.method_43470("Utilisez $quitCommand pour abandonner.")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }

        PokemonLeagueMod.LOGGER.info(
            "Blocked command '/$command' for player ${player.method_5477().string} (in $sessionType)"
        )

        return true
    }

    /**
     * Uses the same manager order as the messages above and returns null when no manager reports
     * the player.
     */
    fun getBlockedReason(playerId: UUID): String? {
        return when {
            LeagueManager.isPlayerActive(playerId) -> "Vous etes dans la Ligue"
            GymManager.isPlayerActive(playerId) -> "Vous etes dans un defi d'arene"
            DuelManager.isPlayerInDuel(playerId) -> "Vous etes dans un duel"
            RankedManager.isPlayerInSession(playerId) -> "Vous etes dans un combat ranked"
            TournamentManager.isPlayerInTournament(playerId) -> "Vous etes dans un tournoi"
            else -> null
        }
    }
}
