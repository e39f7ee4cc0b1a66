package com.bravivo.duel;

import com.bravivo.team.TeamType;

/**
 * Records the result of a single round in a duel.
 */
public class DuelResult {
    private final int roundNumber;
    private final TeamType winner;

    /**
     * Records one round: its number and the winning team. Both values are fixed once constructed.
     */
    public DuelResult(int roundNumber, TeamType winner) {
        this.roundNumber = roundNumber;
        this.winner = winner;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public TeamType getWinner() {
        return winner;
    }
}
