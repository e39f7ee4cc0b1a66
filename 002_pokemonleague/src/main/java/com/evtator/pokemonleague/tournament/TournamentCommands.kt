/*
 * Builds a Brigadier command tree rooted at the literal "tournament", with "tournois" redirected
 * onto it, and maps each subcommand to a private handler. Every handler first takes method_9207()
 * from the command source, then hands the work to TournamentManager or TournamentGUI, so this
 * object keeps no state of its own. Handlers that check a precondition, such as an active
 * tournament, a generated bracket or spectator status, send a one-line message and return 0 when
 * it fails; every success path returns 1. The admin branch is gated once by a requires predicate,
 * and its nested literals inherit that gate because they can only be reached through the admin
 * node.
 */
package com.evtator.pokemonleague.tournament

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561

/**
 * Registration et execution des commandes du tournoi.
 *
 * Commandes joueur :
 *   /tournois              -> GUI principale
 *   /tournois join         -> Raccourci quick-join
 *   /tournois leave        -> Raccourci quick-leave
 *   /tournois bracket      -> Voir le bracket en cours (si genere)
 *   /tournois spectate [N] -> Rejoindre en tant que spectateur (optionnel: arene 1-4)
 *   /tournois unspectate   -> Quitter le mode spectateur
 *
 * Commandes admin :
 *   /tournois admin            -> GUI admin
 *   /tournois admin create     -> GUI de creation
 *   /tournois admin positions  -> Configurer les positions des arenes
 *   /tournois admin rewards    -> Configurer les recompenses
 *   /tournois admin start      -> Demarrer le tournoi
 *   /tournois admin cancel     -> Annuler le tournoi
 *   /tournois admin reload     -> Recharger la config
 */
object TournamentCommands {

    /**
     * Must be called once with the server's dispatcher; the "tournament" tree is registered before
     * the alias because the alias looks that node up by name.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // The bare literal opens the player menu, and each then() adds a sibling subcommand. Bare
        // "admin" and "admin gui" both lead to openAdminGui.
        val command = class_2170.method_9247("tournament")
            // ========== COMMANDES JOUEUR ==========
            .executes { openPlayerGui(it) }
            .then(class_2170.method_9247("join").executes { quickJoin(it) })
            .then(class_2170.method_9247("leave").executes { quickLeave(it) })
            .then(class_2170.method_9247("bracket").executes { openBracket(it) })
            .then(class_2170.method_9247("spectate")
                .executes { startSpectating(it, null) }
                .then(class_2170.method_9244("arena", IntegerArgumentType.integer(1, 4))
                    .executes { ctx ->
                        val arenaNum = IntegerArgumentType.getInteger(ctx, "arena")
                        // IntegerArgumentType.integer(1, 4) rejects values outside 1..4 while
                        // parsing, so this lambda only ever sees 1, 2, 3 or 4. Omitting the
                        // argument takes the executes above and passes null instead.
                        startSpectating(ctx, arenaNum)
                    }
                )
            )
            .then(class_2170.method_9247("unspectate").executes { stopSpectating(it) })
            // ========== COMMANDES ADMIN ==========
            .then(class_2170.method_9247("admin")
                .requires { it.method_9259(2) }
                .executes { openAdminGui(it) }
                .then(class_2170.method_9247("gui").executes { openAdminGui(it) })
                .then(class_2170.method_9247("create").executes { openCreationGui(it) })
                .then(class_2170.method_9247("positions").executes { openPositionConfigGui(it) })
                .then(class_2170.method_9247("rewards").executes { openRewardsConfigGui(it) })
                .then(class_2170.method_9247("start").executes { quickStart(it) })
                .then(class_2170.method_9247("cancel").executes { quickCancel(it) })
                .then(class_2170.method_9247("reload").executes { reloadConfig(it) })
            )

        // /tournois = /tournament (alias)
        dispatcher.register(command)
        // getChild("tournament") only finds the node because dispatcher.register(command) ran on
        // the line above. The redirect forwards "tournois join", "tournois admin start" and the
        // rest into that tree. The alias's own executes handles a bare "tournois", which has no
        // following tokens to redirect.
        dispatcher.register(class_2170.method_9247("tournois").executes { openPlayerGui(it) }.redirect(dispatcher.root.getChild("tournament")))
    }

    // ========== JOUEUR ==========

    private fun openPlayerGui(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentGUI.openPlayerMenu(player)
        return 1
    }

    /**
     * No check here on whether the player is already registered; that decision rests with
     * TournamentManager.registerPlayer.
     */
    private fun quickJoin(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentManager.registerPlayer(player)
        return 1
    }

    private fun quickLeave(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val playerId = player.method_5667()

        // Checks by UUID before unregistering, so a player who is not in the tournament gets a
        // message and a 0 result, and unregisterPlayer is never called for them.
        if (!TournamentManager.isPlayerInTournament(playerId)) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas inscrit a un tournoi!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }

        TournamentManager.unregisterPlayer(player)
        return 1
    }

    private fun openBracket(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // The elvis run block sends the message and returns 0 from openBracket itself, not just
        // from the lambda.
        val tournament = TournamentManager.activeTournament ?: run {
            player.method_43496(class_2561.method_43470("Aucun tournoi en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }

        // A tournament can exist before its bracket is built. In that case the command answers
        // with a message and returns 0 without opening any menu.
        if (tournament.bracket == null) {
            player.method_43496(class_2561.method_43470("Le bracket n'a pas encore ete genere.")
                .method_27694 { it.method_36139(0xAAAAAA) })
            return 0
        }

        TournamentGUI.openBracketMenu(player)
        return 1
    }

    private fun startSpectating(ctx: CommandContext<class_2168>, arenaNum: Int?): Int {
        val player = ctx.source.method_9207()
        val tournament = TournamentManager.activeTournament
        if (tournament == null) {
            player.method_43496(class_2561.method_43470("Aucun tournoi en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }

        // Already spectating? Just switch arena
        if (TournamentManager.isTournamentSpectator(player.method_5667())) {
            // An existing spectator is never added a second time. With a number they are moved to
            // that arena. Without one they only get the usage hint, and the call still counts as
            // success.
            if (arenaNum != null) {
                TournamentManager.switchSpectatorArena(player, arenaNum)
            } else {
                player.method_43496(class_2561.method_43470("Utilisez /tournois spectate <1-4> pour changer d'arene.")
                    .method_27694 { it.method_36139(0x55FFFF) })
            }
            return 1
        }

        // Turns the validated number into an id, so 3 becomes "arena_3". With no number, arenaId
        // stays null and addTournamentSpectator decides the arena.
        val arenaId = arenaNum?.let { "arena_$it" }
        TournamentManager.addTournamentSpectator(player, arenaId)
        return 1
    }

    private fun stopSpectating(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Mirrors the spectate guard. removeTournamentSpectator is only reached for a UUID that
        // isTournamentSpectator reports as spectating.
        if (!TournamentManager.isTournamentSpectator(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas en mode spectateur!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }

        TournamentManager.removeTournamentSpectator(player)
        return 1
    }

    // ========== ADMIN ==========

    private fun openAdminGui(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentGUI.openAdminMenu(player)
        return 1
    }

    private fun openCreationGui(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // The creation menu is refused while any tournament is active, so only one is set up at a
        // time from this command.
        if (TournamentManager.activeTournament != null) {
            player.method_43496(class_2561.method_43470("Un tournoi est deja en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        TournamentGUI.openCreationMenu(player)
        return 1
    }

    private fun openPositionConfigGui(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentGUI.openPositionConfigMenu(player)
        return 1
    }

    private fun openRewardsConfigGui(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentGUI.openRewardsConfigMenu(player)
        return 1
    }

    /**
     * Performs no state check of its own before calling startTournament, and reports 1 once that
     * call returns.
     */
    private fun quickStart(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        TournamentManager.startTournament(player)
        return 1
    }

    private fun quickCancel(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        if (TournamentManager.activeTournament == null) {
            player.method_43496(class_2561.method_43470("Aucun tournoi en cours!")
                .method_27694 { it.method_36139(0xFF5555) })
            return 0
        }
        // Runs only after the null check above. It passes cancelled = true and then tells the
        // admin the tournament is cancelled.
        TournamentManager.endTournament(cancelled = true)
        player.method_43496(class_2561.method_43470("Tournoi annule!")
            .method_27694 { it.method_36139(0xFF5555) })
        return 1
    }

    private fun reloadConfig(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // The success message is sent right after reloadConfig returns, with no check of its
        // result.
        TournamentManager.reloadConfig()
        player.method_43496(class_2561.method_43470("Configuration du tournoi rechargee!")
            .method_27694 { it.method_36139(0x55FF55) })
        return 1
    }
}
