/*
 * Registers the /duel command tree and routes each subcommand to the shared DuelManager from
 * BraviVo.getInstance(). Every handler first takes the player from the command source. If
 * method_44023 yields none, the handler sends an error to the source and returns 0, so non-player
 * sources never reach the manager. Handlers return 1 when the action happened and 0 otherwise.
 * Accept and deny leave all player feedback to DuelManager, while cancel and status build their
 * messages here.
 */
package com.bravivo.command;

import com.bravivo.BraviVo;
import com.bravivo.duel.DuelManager;
import com.bravivo.gui.DuelGuiManager;
import com.bravivo.util.MessageUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * /duel command implementation.
 * Opens the duel menu or accepts/denies invitations.
 */
public class DuelCommand {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Plain /duel opens the menu, and the subcommands are accept <id>, deny <id>, cancel and
        // status. The id argument is a single word, which fits the eight-character ids made by
        // DuelManager.generateInvitationId.
        dispatcher.register(class_2170.method_9247("duel")
                .executes(DuelCommand::openMenu)
                .then(class_2170.method_9247("accept")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .executes(DuelCommand::acceptInvitation)))
                .then(class_2170.method_9247("deny")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .executes(DuelCommand::denyInvitation)))
                .then(class_2170.method_9247("cancel")
                        .executes(DuelCommand::cancelDuel))
                .then(class_2170.method_9247("status")
                        .executes(DuelCommand::showStatus))
        );
    }

    /**
     * Opens the menu only for an idle player. isPlayerBusy is true while the player's UUID is in
     * either the invitation index or the session index, so nobody can begin a second duel on top
     * of a pending or running one.
     */
    private static int openMenu(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        DuelManager duelManager = BraviVo.getInstance().getDuelManager();

        // Check if player is already in a duel or has invitation
        if (duelManager.isPlayerBusy(player.method_5667())) {
            MessageUtil.sendError(player, "You are already in a duel or have a pending invitation!");
            MessageUtil.sendInfo(player, "Use /duel cancel to cancel, or /duel status to check status.");
            return 0;
        }

        // Open the duel menu
        DuelGuiManager.openDuelMenu(player);
        return 1;
    }

    /**
     * Passes the typed id to DuelManager.acceptInvitation, which checks existence, expiry,
     * membership and repeat acceptance and sends its own messages. The command result just mirrors
     * the boolean it returns.
     */
    private static int acceptInvitation(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        String invitationId = StringArgumentType.getString(context, "id");
        DuelManager duelManager = BraviVo.getInstance().getDuelManager();

        if (duelManager.acceptInvitation(player, invitationId)) {
            return 1;
        }

        return 0;
    }

    /**
     * Any involved player, the initiator included, can deny. DuelManager then cancels the whole
     * invitation for everyone rather than removing only this player.
     */
    private static int denyInvitation(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        String invitationId = StringArgumentType.getString(context, "id");
        DuelManager duelManager = BraviVo.getInstance().getDuelManager();

        if (duelManager.denyInvitation(player, invitationId)) {
            return 1;
        }

        return 0;
    }

    /**
     * A pending invitation takes priority over an active session.
     */
    private static int cancelDuel(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        DuelManager duelManager = BraviVo.getInstance().getDuelManager();

        // Check for pending invitation
        var invitation = duelManager.getPlayerInvitation(player.method_5667());
        if (invitation.isPresent()) {
            // Removes the invitation for every involved player, not just the caller, but only the
            // caller gets a message here.
            duelManager.cancelInvitation(invitation.get().getId());
            MessageUtil.sendSuccess(player, "Duel invitation cancelled.");
            return 1;
        }

        // Check for active session
        var session = duelManager.getPlayerSession(player.method_5667());
        if (session.isPresent()) {
            // cancel() runs first, then endSession drops the session and clears the session index
            // for all its players, so they can use /duel again.
            session.get().cancel();
            duelManager.endSession(session.get());
            MessageUtil.sendSuccess(player, "Duel cancelled.");
            return 1;
        }

        MessageUtil.sendError(player, "You don't have any active duel or invitation to cancel.");
        return 0;
    }

    /**
     * Always returns 1, so the no-duel case also counts as a successful status query.
     */
    private static int showStatus(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        DuelManager duelManager = BraviVo.getInstance().getDuelManager();

        // Check for pending invitation
        var invitation = duelManager.getPlayerInvitation(player.method_5667());
        if (invitation.isPresent()) {
            var inv = invitation.get();
            MessageUtil.sendInfo(player, "=== Pending Duel Invitation ===");
            MessageUtil.sendInfo(player, "Type: " + inv.getType().getDisplayName());
            MessageUtil.sendInfo(player, "Format: " + inv.getBestOf().getDisplayName());
            MessageUtil.sendInfo(player, "Arena: " + inv.getArena().getName());
            MessageUtil.sendInfo(player, "Players ready: " + inv.getAcceptedCount() + "/" + inv.getTotalPlayers());
            // Remaining milliseconds are truncated to whole seconds, e.g. 45999 ms shows as 45s.
            MessageUtil.sendInfo(player, "Time remaining: " + (inv.getTimeRemaining() / 1000) + "s");
            return 1;
        }

        // Check for active session
        var session = duelManager.getPlayerSession(player.method_5667());
        if (session.isPresent()) {
            var s = session.get();
            MessageUtil.sendInfo(player, "=== Active Duel ===");
            MessageUtil.sendInfo(player, "Type: " + s.getType().getDisplayName());
            MessageUtil.sendInfo(player, "Format: " + s.getBestOf().getDisplayName());
            MessageUtil.sendInfo(player, "Arena: " + s.getArena().getName());
            // The current round comes from the session and the total from the format, e.g. round 2
            // of BO3 shows 2/3.
            MessageUtil.sendInfo(player, "Round: " + s.getCurrentRound() + "/" + s.getBestOf().getTotalRounds());
            MessageUtil.sendInfo(player, "Score: Team Rocket " + s.getTeamRocketWins() + " - " + s.getTeamPlasmaWins() + " Team Plasma");
            return 1;
        }

        MessageUtil.sendInfo(player, "You are not in any duel. Use /duel to start one!");
        return 1;
    }
}
