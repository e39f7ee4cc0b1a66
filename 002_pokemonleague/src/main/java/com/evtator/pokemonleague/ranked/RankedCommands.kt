/*
 * Registers a "combat" command tree with Brigadier and implements each branch. Player subcommands
 * open menus, join or leave the 1v1 queue, send and answer 2v2 invitations, and print stats,
 * leaderboards, rank progress and season info. An admin branch reloads config, resets the season,
 * sets ELO, ends sessions and clears queues. Each handler reads its arguments from the
 * CommandContext, hands the real work to RankedManager, RankedQueue, RankedInvitationManager,
 * RankedGUI or PlayerProfileManager, then writes chat lines back. The object keeps no state of its
 * own, and the handlers are private, so they can only be reached once register has been called on
 * a dispatcher.
 */
package com.evtator.pokemonleague.ranked

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5242

/**
 * Commandes pour le système ranked
 */
object RankedCommands {
    
    /**
     * Enregistre toutes les commandes ranked
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // Builds one literal root whose bare form opens the menu. Optional arguments are modelled
        // as sibling executes. For example, "stats" alone shows the caller's stats while "stats
        // <player>" shows another's. "leaderboard" and "admin setelo <player> <elo>" without a
        // mode literal both fall back to 1v1 (false). The admin literal carries a requires
        // predicate called with 2, so Brigadier neither suggests nor runs any admin child for a
        // source that fails it. The elo argument is bounded below at 0, so Brigadier rejects
        // negative values before setElo runs.
        dispatcher.register(
            class_2170.method_9247("combat")
                // Menu principal ranked
                .executes { openMenu(it) }
                
                // Duel classique
                .then(class_2170.method_9247("duel")
                    .executes { openDuelMenu(it) }
                )
                
                // File d'attente ranked
                .then(class_2170.method_9247("queue")
                    .then(class_2170.method_9244("mode", StringArgumentType.word())
                        .executes { joinQueue(it) }
                    )
                )
                
                // Invitation pour 2v2
                .then(class_2170.method_9247("invite")
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                            .executes { invitePartner(it) }
                        )
                    )
                )
                
                // Accepter une invitation
                .then(class_2170.method_9247("accept")
                    .then(class_2170.method_9244("invitationId", class_5242.method_27643())
                        .executes { acceptInvitation(it) }
                    )
                )
                
                // Refuser une invitation
                .then(class_2170.method_9247("decline")
                    .then(class_2170.method_9244("invitationId", class_5242.method_27643())
                        .executes { declineInvitation(it) }
                    )
                )
                
                // Quitter la file d'attente
                .then(class_2170.method_9247("leave")
                    .executes { leaveQueue(it) }
                )
                
                // Statut de la file d'attente
                .then(class_2170.method_9247("status")
                    .executes { queueStatus(it) }
                )
                
                // Statistiques ranked
                .then(class_2170.method_9247("stats")
                    .executes { showStats(it) }
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes { showPlayerStats(it) }
                    )
                )
                
                // Leaderboard
                .then(class_2170.method_9247("leaderboard")
                    .executes { showLeaderboard(it, false) }  // Par défaut 1v1
                    .then(class_2170.method_9247("1v1")
                        .executes { showLeaderboard(it, false) }
                    )
                    .then(class_2170.method_9247("2v2")
                        .executes { showLeaderboard(it, true) }
                    )
                )
                
                // Rang
                .then(class_2170.method_9247("rank")
                    .executes { showRank(it) }
                )
                
                // Saison
                .then(class_2170.method_9247("season")
                    .executes { showSeason(it) }
                )
                
                // Quitter match
                .then(class_2170.method_9247("quit")
                    .executes { quitMatch(it) }
                )
                
                // === COMMANDES ADMIN ===
                .then(class_2170.method_9247("admin")
                    .requires { it.method_9259(2) }
                    
                    // Reload config
                    .then(class_2170.method_9247("reload")
                        .executes { reloadConfig(it) }
                    )
                    
                    // Reset saison
                    .then(class_2170.method_9247("reset")
                        .executes { resetSeason(it) }
                    )
                    
                    // Set ELO d'un joueur (1v1 par défaut)
                    .then(class_2170.method_9247("setelo")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                            .then(class_2170.method_9244("elo", IntegerArgumentType.integer(0))
                                .executes { setElo(it, false) }  // Par défaut 1v1
                                .then(class_2170.method_9247("1v1")
                                    .executes { setElo(it, false) }
                                )
                                .then(class_2170.method_9247("2v2")
                                    .executes { setElo(it, true) }
                                )
                            )
                        )
                    )
                    
                    // Forcer la fin de toutes les sessions
                    .then(class_2170.method_9247("forceend")
                        .executes { forceEndSessions(it) }
                    )
                    
                    // Nettoyer les files d'attente
                    .then(class_2170.method_9247("clearqueue")
                        .executes { clearQueues(it) }
                    )
                )
        )
    }
    
    // === COMMANDES JOUEUR ===
    
    private fun openMenu(context: CommandContext<class_2168>): Int {
        // The caller must be a player. The source is asked for its player, and the result is
        // passed straight to the GUI.
        val player = context.source.method_9207()
        RankedGUI.openMainMenu(player)
        return 1
    }
    
    private fun openDuelMenu(context: CommandContext<class_2168>): Int {
        // Through /duel, which refuses a player who cannot duel
        context.source.method_9211().method_3734().method_44252(context.source, "duel")
        // Returns 1 even if the dispatched command refused the player.
        return 1
    }
    
    private fun joinQueue(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        val modeStr = StringArgumentType.getString(context, "mode")
        
        // Parsing comes first, so an unknown word never reaches the eligibility checks below. The
        // hint only lists 1v1 forms, and the second line points 2v2 users to the invite command.
        val mode = QueueMode.fromString(modeStr)
        if (mode == null) {
            player.method_43496(class_2561.method_43470("Mode invalide! Utilisez: 1v1, ranked1v1").method_27694 { it.method_36139(0xFF5555) })
            player.method_43496(class_2561.method_43470("Pour le 2v2: /combat invite <joueur> <2v2|ranked2v2>").method_27694 { it.method_36139(0xAAAAAA) })
            return 0
        }
        
        // Vérifier si le joueur peut rejoindre
        if (!RankedManager.canPlayerJoinQueue(player)) {
            // RankedManager decides eligibility. Only a generic refusal is shown here.
            player.method_43496(class_2561.method_43470("Vous ne pouvez pas rejoindre la file maintenant!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // Refuser si une invitation est en cours
        if (RankedInvitationManager.hasPendingInvite(player.method_5667()) || RankedInvitationManager.hasSentInvite(player.method_5667())) {
            // Both directions block queueing: an invitation received and one already sent. This
            // keeps a player from waiting in the 1v1 queue while a 2v2 pairing is still open.
            player.method_43496(class_2561.method_43470("Vous avez une invitation en cours!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // A 2v2 mode is accepted by fromString, but it is turned away only after the eligibility
        // and invitation checks. Such a player therefore sees those errors first, if they apply.
        // The reply echoes the raw word they typed.
        if (mode.is2v2) {
            player.method_43496(class_2561.method_43470("Pour le 2v2, utilisez: /combat invite <joueur> $modeStr").method_27694 { it.method_36139(0xFFAA00) })
            return 0
        }
        
        // Rejoindre la file 1v1
        if (RankedQueue.addToQueue(player, mode)) {
            // Success messages are only sent when addToQueue returns true.
            player.method_43496(class_2561.method_43470("Vous avez rejoint la file ${mode.displayName}!").method_27694 { it.method_36139(0x55FF55) })
            player.method_43496(class_2561.method_43470("Utilisez /combat leave pour quitter").method_27694 { it.method_36139(0xAAAAAA) })
            return 1
        }
        
        // If addToQueue refuses, this handler prints nothing of its own and returns 0.
        return 0
    }
    
    private fun invitePartner(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // Resolves the named player through the entity argument. Brigadier raises a command error
        // if no single player matches, so partner is never null here.
        val partner = class_2186.method_9315(context, "player")
        val modeStr = StringArgumentType.getString(context, "mode")
        
        val mode = QueueMode.fromString(modeStr)
        if (mode == null) {
            player.method_43496(class_2561.method_43470("Mode invalide! Utilisez: 2v2, ranked2v2").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // This is the mirror of the check in joinQueue: 1v1 modes are sent back to the queue
        // command, so each mode has exactly one entry path.
        if (!mode.is2v2) {
            player.method_43496(class_2561.method_43470("Ce mode ne necessite pas d'invitation! Utilisez: /combat queue ${modeStr}").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // Compares the two players' identifiers with equals, so a player naming themselves is
        // refused before any invitation object is created.
        if (player.method_5667() == partner.method_5667()) {
            player.method_43496(class_2561.method_43470("Vous ne pouvez pas vous inviter vous-meme!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // Validation of partner availability, duplicate invites and the messages to both players
        // is left to createInvitation. A null result becomes 0.
        val invitation = RankedInvitationManager.createInvitation(player, partner, mode)
        return if (invitation != null) 1 else 0
    }
    
    private fun acceptInvitation(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // The id comes as a typed argument, so malformed text is rejected by Brigadier before this
        // line. Whether the id belongs to this player is judged by RankedInvitationManager.
        val invitationId = class_5242.method_27645(context, "invitationId")
        
        return if (RankedInvitationManager.acceptInvitation(player, invitationId)) 1 else 0
    }
    
    private fun declineInvitation(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // Uses the same id parsing as accept. The manager's boolean is turned directly into the 1
        // or 0 result.
        val invitationId = class_5242.method_27645(context, "invitationId")
        
        return if (RankedInvitationManager.declineInvitation(player, invitationId)) 1 else 0
    }
    
    private fun leaveQueue(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        
        // Checks membership first so a player outside any queue gets an explicit message rather
        // than a silent 0 from removeFromQueue.
        if (!RankedQueue.isInQueue(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas dans une file d'attente!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // If removal still fails after the membership check passed, the handler returns 0 without
        // a message.
        if (RankedQueue.removeFromQueue(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous avez quitte la file d'attente.").method_27694 { it.method_36139(0xFFAA00) })
            return 1
        }
        
        return 0
    }
    
    private fun queueStatus(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // A null entry means the caller is in no queue. It is the only failure case for this
        // command.
        val entry = RankedQueue.getQueueEntry(player.method_5667())
        
        if (entry == null) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas dans une file d'attente!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // Wait time, phase and queue size are read fresh on each call. The phase depends on the
        // current RankedManager config, so a reload can change it for players already waiting.
        val waitTime = entry.getWaitTimeSeconds()
        val phase = entry.getCurrentPhase(RankedManager.config)
        // Counts only the queue for the caller's own mode, not all queues.
        val queueSize = RankedQueue.getQueueSize(entry.mode)
        
        // Blank lines frame the block, as they do for the other info panels in this object.
        player.method_43496(class_2561.method_43473())
        player.method_43496(class_2561.method_43470("=== Statut File d'Attente ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
        player.method_43496(class_2561.method_43470("Mode: ${entry.mode.displayName}").method_27694 { it.method_36139(0xFFFFFF) })
        player.method_43496(class_2561.method_43470("Temps d'attente: ${waitTime}s").method_27694 { it.method_36139(0xFFFF55) })
        player.method_43496(class_2561.method_43470("Phase: ${phase.displayName}").method_27694 { it.method_36139(0x55FFFF) })
        player.method_43496(class_2561.method_43470("Joueurs en file: $queueSize").method_27694 { it.method_36139(0xAAAAAA) })
        player.method_43496(class_2561.method_43473())
        
        return 1
    }
    
    private fun showStats(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // Viewer and target are the same player for the plain stats form.
        return displayPlayerStats(player, player)
    }
    
    private fun showPlayerStats(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        val target = class_2186.method_9315(context, "player")
        // The target is resolved like in invitePartner, so an offline or unknown name fails in
        // Brigadier before the stats lookup.
        return displayPlayerStats(player, target)
    }
    
    /**
     * Stats are always sent to the viewer, while names and numbers come from the target's profile.
     * The shared helper keeps both stats forms identical.
     */
    private fun displayPlayerStats(viewer: class_3222, target: class_3222): Int {
        // The profile is looked up by the target's identifier and current display name, through a
        // call named get-or-create. Viewing someone's stats goes through the same call as viewing
        // your own.
        val profile = PlayerProfileManager.getOrCreateProfile(target.method_5667(), target.method_5477().string)
        val stats = profile.rankedStats
        
        val rank1v1 = stats.getRank1v1()
        val rank2v2 = stats.getRank2v2()
        
        viewer.method_43496(class_2561.method_43473())
        viewer.method_43496(class_2561.method_43470("=== Stats de ${target.method_5477().string} ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
        
        // Stats 1v1
        viewer.method_43496(class_2561.method_43470("--- Ranked 1v1 ---").method_27694 { it.method_36139(0xFFAA00) })
        // The rank line is coloured with the rank's own colour, which is taken from the rank
        // rather than a fixed hex value.
        viewer.method_43496(
            class_2561.method_43470("Rang: ${rank1v1.displayName} | ELO: ${stats.elo1v1}")
                .method_27694 { it.method_10977(rank1v1.color) }
        )
        // The win rate is formatted with one decimal through String.format, which uses the JVM
        // default locale. A rate of 61.53 prints as 61.5, and some locales print a comma instead
        // of a point.
        viewer.method_43496(
            class_2561.method_43470("W/L: ${stats.wins1v1}/${stats.losses1v1} (${"%.1f".format(stats.getWinRate1v1())}%)")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )
        
        // Stats 2v2
        viewer.method_43496(class_2561.method_43470("--- Ranked 2v2 ---").method_27694 { it.method_36139(0xFFAA00) })
        // The 2v2 block repeats the 1v1 layout with the 2v2 fields.
        viewer.method_43496(
            class_2561.method_43470("Rang: ${rank2v2.displayName} | ELO: ${stats.elo2v2}")
                .method_27694 { it.method_10977(rank2v2.color) }
        )
        viewer.method_43496(
            class_2561.method_43470("W/L: ${stats.wins2v2}/${stats.losses2v2} (${"%.1f".format(stats.getWinRate2v2())}%)")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )
        
        viewer.method_43496(class_2561.method_43473())
        
        return 1
    }
    
    /**
     * The is2v2 flag picks the source list and every per-entry field below, so one body serves
     * both leaderboards.
     */
    private fun showLeaderboard(context: CommandContext<class_2168>, is2v2: Boolean): Int {
        val player = context.source.method_9207()
        val modeText = if (is2v2) "2v2" else "1v1"
        
        val topPlayers = if (is2v2) {
            // Asks for at most ten profiles. The ordering comes from PlayerProfileManager.
            PlayerProfileManager.getTopRanked2v2(10)
        } else {
            PlayerProfileManager.getTopRanked1v1(10)
        }
        
        player.method_43496(class_2561.method_43473())
        player.method_43496(class_2561.method_43470("=== Leaderboard $modeText ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
        
        // With no ranked profiles, a single notice replaces the list, but the header and framing
        // lines are still sent.
        if (topPlayers.isEmpty()) {
            player.method_43496(class_2561.method_43470("Aucun joueur classe!").method_27694 { it.method_36139(0xAAAAAA) })
        } else {
            topPlayers.forEachIndexed { index, profile ->
                val stats = profile.rankedStats
                // The rank is recomputed from the displayed ELO with fromElo, so the shown rank
                // always matches the shown number for this mode.
                val elo = if (is2v2) stats.elo2v2 else stats.elo1v1
                val rank = com.evtator.pokemonleague.ranked.RankedRank.fromElo(elo)
                val wins = if (is2v2) stats.wins2v2 else stats.wins1v1
                val losses = if (is2v2) stats.losses2v2 else stats.losses1v1
                
                // Couleur de médaille selon la position
                val medalColor = when (index) {
                    // Only indexes 0 to 2 get a distinct colour. Every later position shares the
                    // default. The position label is index + 1, so the third entry, index 2,
                    // prints as #3.
                    0 -> 0xFFD700  // Or
                    1 -> 0xC0C0C0  // Argent
                    2 -> 0xCD7F32  // Bronze
                    else -> 0xFFFFFF
                }
                
                // Each line joins three styled pieces. The position and name use the medal colour,
                // the rank name uses the rank colour, and the ELO and W/L tail is grey.
                player.method_43496(
                    class_2561.method_43470("#${index + 1} ${profile.playerName} - ")
                        .method_27694 { it.method_36139(medalColor) }
                        .method_10852(
                            class_2561.method_43470("${rank.displayName} ")
                                .method_27694 { it.method_10977(rank.color) }
                        )
                        .method_10852(
                            class_2561.method_43470("($elo ELO, ${wins}/${losses})")
                                .method_27694 { it.method_36139(0xAAAAAA) }
                        )
                )
            }
        }
        
        player.method_43496(class_2561.method_43473())
        
        return 1
    }
    
    private fun showRank(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // Uses the same profile lookup as the stats view, keyed by the caller.
        val profile = PlayerProfileManager.getOrCreateProfile(player.method_5667(), player.method_5477().string)
        val stats = profile.rankedStats
        
        // Both ranks are read from the stats object, and the next rank is then found by position
        // in the enum.
        val rank1v1 = stats.getRank1v1()
        val rank2v2 = stats.getRank2v2()
        
        player.method_43496(class_2561.method_43473())
        player.method_43496(class_2561.method_43470("=== Votre Rang ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
        
        player.method_43496(
            class_2561.method_43470("1v1: ${rank1v1.displayName} (${stats.elo1v1} ELO)")
                .method_27694 { it.method_10977(rank1v1.color) }
        )
        player.method_43496(
            class_2561.method_43470("2v2: ${rank2v2.displayName} (${stats.elo2v2} ELO)")
                .method_27694 { it.method_10977(rank2v2.color) }
        )
        
        // Prochain rang 1v1
        val nextRank1v1 = com.evtator.pokemonleague.ranked.RankedRank.entries.getOrNull(rank1v1.ordinal + 1)
        // Prochain rang 2v2
        val nextRank2v2 = com.evtator.pokemonleague.ranked.RankedRank.entries.getOrNull(rank2v2.ordinal + 1)
        
        // getOrNull returns null past the last declared entry, so a player already at the final
        // rank gets no progress line for that mode.
        if (nextRank1v1 != null) {
            // This is the gap to the next declared rank's minElo. For example, 1150 ELO with a
            // next minElo of 1200 prints 50. The value is taken as is, with no clamp.
            val eloNeeded = nextRank1v1.minElo - stats.elo1v1
            player.method_43496(
                class_2561.method_43470("1v1 \u2192 ${nextRank1v1.displayName}: $eloNeeded ELO restants")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }
        
        if (nextRank2v2 != null) {
            // This is the same calculation for 2v2, using elo2v2.
            val eloNeeded = nextRank2v2.minElo - stats.elo2v2
            player.method_43496(
                class_2561.method_43470("2v2 \u2192 ${nextRank2v2.displayName}: $eloNeeded ELO restants")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }
        
        player.method_43496(class_2561.method_43473())
        
        return 1
    }
    
    private fun showSeason(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        // Season data lives in the current RankedManager config, so the number and remaining time
        // follow any reload or reset.
        val seasonData = RankedManager.config.seasonData
        
        player.method_43496(class_2561.method_43473())
        player.method_43496(class_2561.method_43470("=== Saison ${seasonData.currentSeason} ===")
            .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
        player.method_43496(class_2561.method_43470("Temps restant: ${seasonData.getRemainingTimeFormatted()}").method_27694 { it.method_36139(0xFFFF55) })
        
        // Afficher le meilleur rang actuel du joueur
        val profile = PlayerProfileManager.getOrCreateProfile(player.method_5667(), player.method_5477().string)
        // A single rank is shown, taken from getHighestRank on the stats. The reward list below is
        // chosen from that rank alone.
        val currentRank = profile.rankedStats.getHighestRank()
        player.method_43496(class_2561.method_43470("Rang actuel: ${currentRank.displayName}")
            .method_27694 { it.method_10977(currentRank.color) })
        
        // Afficher les récompenses prévues
        player.method_43496(class_2561.method_43470("Recompenses prevues:").method_27694 { it.method_36139(0x55FF55) })
        // Each reward description becomes an indented line. An empty list leaves only the heading.
        RankedRewards.getRewardDescription(currentRank).forEach { desc ->
            player.method_43496(class_2561.method_43470("  - $desc").method_27694 { it.method_36139(0xAAAAAA) })
        }
        
        player.method_43496(class_2561.method_43473())
        
        return 1
    }
    
    private fun quitMatch(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()
        
        // Only a player recorded in a session may quit. Anyone else gets a message and 0.
        if (!RankedManager.isPlayerInSession(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas dans un match!").method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        
        // The notice is sent before playerQuit runs, so the player sees it even though the session
        // is torn down right after.
        player.method_43496(class_2561.method_43470("Vous avez abandonne le match...").method_27694 { it.method_36139(0xFF5555) })
        // Ending the match and any consequences for the other side are handled by
        // RankedManager.playerQuit.
        RankedManager.playerQuit(player)
        
        return 1
    }
    
    // === COMMANDES D'ADMINISTRATION ===
    
    private fun reloadConfig(context: CommandContext<class_2168>): Int {
        // Feedback is sent after the reload call returns, and the handler returns 1 with no
        // outcome checked.
        RankedManager.reloadConfig()
        context.source.method_9226({ class_2561.method_43470("Configuration ranked rechargee!").method_27694 { it.method_36139(0x55FF55) } }, true)
        return 1
    }
    
    private fun resetSeason(context: CommandContext<class_2168>): Int {
        // The season number is read only after the reset runs, so the feedback shows the new
        // season's value.
        RankedManager.performSeasonReset()
        // The message is supplied lazily through a lambda. The second argument is true on every
        // admin confirmation in this object.
        context.source.method_9226({ class_2561.method_43470("Saison reinitialise! Nouvelle saison: ${RankedManager.config.seasonData.currentSeason}").method_27694 { it.method_36139(0x55FF55) } }, true)
        return 1
    }
    
    private fun setElo(context: CommandContext<class_2168>, is2v2: Boolean): Int {
        // The target must be an online player resolved by the entity argument. The elo is already
        // at least 0.
        val target = class_2186.method_9315(context, "player")
        val elo = IntegerArgumentType.getInteger(context, "elo")

        val profile = PlayerProfileManager.getOrCreateProfile(target.method_5667(), target.method_5477().string)
        if (is2v2) {
            // The current ELO is overwritten, but the peak only moves upward. With a peak of 1500,
            // setting 1200 leaves the peak at 1500, while setting 1600 raises it to 1600.
            profile.rankedStats.elo2v2 = elo
            if (elo > profile.rankedStats.highestElo2v2) {
                profile.rankedStats.highestElo2v2 = elo
            }
        } else {
            profile.rankedStats.elo1v1 = elo
            if (elo > profile.rankedStats.highestElo1v1) {
                profile.rankedStats.highestElo1v1 = elo
            }
        }
        // Profiles are saved right away so an admin change is not held only in memory.
        PlayerProfileManager.saveProfiles()

        val modeText = if (is2v2) "2v2" else "1v1"
        // The admin gets a feedback line, and the target is told separately, even when the admin
        // targets themselves.
        context.source.method_9226({ class_2561.method_43470("ELO $modeText de ${target.method_5477().string} defini a $elo").method_27694 { it.method_36139(0x55FF55) } }, true)
        target.method_43496(class_2561.method_43470("Votre ELO $modeText a ete defini a $elo par un admin!").method_27694 { it.method_36139(0xFFAA00) })

        return 1
    }
    
    private fun forceEndSessions(context: CommandContext<class_2168>): Int {
        // Sessions are copied into a list before ending them, so endSession can change the active
        // set without disturbing this loop.
        val sessions = RankedManager.getActiveSessions().toList()
        var count = 0
        
        // Each session is ended with cancelled set to true, which is the only flag this command
        // uses.
        sessions.forEach { session ->
            RankedManager.endSession(session.sessionId, cancelled = true)
            // The count always ends equal to the number of sessions copied above.
            count++
        }
        
        // Returns 1 even when no session was active, and then reports 0 session(s).
        context.source.method_9226({ class_2561.method_43470("$count session(s) ranked terminees de force!").method_27694 { it.method_36139(0x55FF55) } }, true)
        return 1
    }
    
    private fun clearQueues(context: CommandContext<class_2168>): Int {
        // Empties every queue through RankedQueue. No player is messaged here, and only the
        // admin's feedback line follows.
        RankedQueue.clearAllQueues()
        context.source.method_9226({ class_2561.method_43470("Toutes les files d'attente ont ete videes!").method_27694 { it.method_36139(0x55FF55) } }, true)
        return 1
    }
}
