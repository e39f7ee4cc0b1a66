package com.bravivo.duel;

import com.bravivo.BraviVo;
import com.bravivo.team.TeamType;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;

import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import net.minecraft.class_3222;

/**
 * Integration with Cobblemon's battle system.
 * Handles starting battles and managing battle state.
 */
public class BraviVoIntegration {

    /**
     * Start a battle between two teams.
     */
    public static void startBattle(DuelSession session, List<class_3222> teamRocket, List<class_3222> teamPlasma, DuelType type) {
        // Any exception while starting cancels the session, so players are not left in a session
        // with no battle behind it.
        try {
            if (type == DuelType.ONE_V_ONE) {
                // Only the first player of each list is used. An empty list throws here, and the
                // catch below turns that into a cancelled session.
                start1v1Battle(session, teamRocket.get(0), teamPlasma.get(0));
            } else {
                start2v2Battle(session, teamRocket, teamPlasma);
            }
        } catch (Exception e) {
            BraviVo.LOGGER.error("Failed to start Cobblemon battle", e);
            session.cancel();
            BraviVo.getInstance().getDuelManager().endSession(session);
        }
    }

    private static void start1v1Battle(DuelSession session, class_3222 player1, class_3222 player2) {
        executeChallenge(player1, player2);
        BraviVo.LOGGER.info("Started 1v1 battle: {} vs {}", player1.method_5477().getString(), player2.method_5477().getString());
    }

    /**
     * Only the first member of each team is challenged. The log line is written whether or not a
     * challenge was sent.
     */
    private static void start2v2Battle(DuelSession session, List<class_3222> teamRocket, List<class_3222> teamPlasma) {
        // For 2v2, we use the team leaders as initiators
        if (!teamRocket.isEmpty() && !teamPlasma.isEmpty()) {
            executeChallenge(teamRocket.get(0), teamPlasma.get(0));
        }
        BraviVo.LOGGER.info("Started 2v2 battle: Team Rocket vs Team Plasma");
    }

    private static void executeChallenge(class_3222 challenger, class_3222 target) {
        try {
            Class.forName("com.cobblemon.mod.common.api.challenges.ChallengeManager");
        } catch (ClassNotFoundException e) {
            // Cobblemon challenge manager not available, fall back to the challenge command
            String command = String.format("pokemonchallenge %s", target.method_5477().getString());
            // Runs under the challenger's own command source, so the challenge is issued as that
            // player.
            challenger.method_5682().method_3734().method_44252(challenger.method_5671(), command);
        }
    }

    /**
     * While the session is active, a battle won against the other team of the session scores the
     * round for the team of a winning player.
     */
    public static void registerBattleEndListener(DuelSession session) {
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, event -> {
            for (BattleActor winner : event.getWinners()) {
                for (UUID playerId : winner.getPlayerUUIDs()) {
                    TeamType team = session.getPlayerTeam(playerId);
                    if (session.isActive() && team != null) {
                        for (BattleActor loser : event.getLosers()) {
                            for (UUID loserId : loser.getPlayerUUIDs()) {
                                TeamType loserTeam = session.getPlayerTeam(loserId);
                                if (loserTeam != null && loserTeam != team) {
                                    session.onRoundEnd(team);
                                    return Unit.INSTANCE;
                                }
                            }
                        }
                    }
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Check if a player is in an active Cobblemon battle.
     * Currently always reports false.
     */
    public static boolean isInBattle(class_3222 player) {
        try {
            Class.forName("com.cobblemon.mod.common.battles.BattleRegistry");
            return false;
        } catch (Exception e) {
            // Assume not in battle if we can't check
            return false;
        }
    }

    /**
     * Log a request to force end a Cobblemon battle.
     */
    public static void forceEndBattle(UUID battleId) {
        // A null battle id is ignored and nothing is logged.
        if (battleId == null) return;

        try {
            BraviVo.LOGGER.info("Force ending battle: {}", battleId);
        } catch (Exception e) {
            BraviVo.LOGGER.error("Failed to force end battle", e);
        }
    }
}
