/*
 * Lists the duel lengths, each pairing its total rounds with the wins that decide it, a strict
 * majority: 1 of 1, 2 of 3, 3 of 5.
 */
package com.bravivo.duel;

/**
 * Enum representing Best Of formats for duels.
 */
public enum BestOf {
    BO1(1, 1),
    BO3(3, 2),
    BO5(5, 3);

    private final int totalRounds;
    private final int winsRequired;

    BestOf(int totalRounds, int winsRequired) {
        this.totalRounds = totalRounds;
        this.winsRequired = winsRequired;
    }

    public int getTotalRounds() {
        return totalRounds;
    }

    public int getWinsRequired() {
        return winsRequired;
    }

    public String getDisplayName() {
        return "Best of " + totalRounds;
    }

    /**
     * The switch covers every constant, so a new constant needs its own case here.
     */
    public String getTranslationKey() {
        return switch (this) {
            case BO1 -> "bravivo.gui.item.bo1";
            case BO3 -> "bravivo.gui.item.bo3";
            case BO5 -> "bravivo.gui.item.bo5";
        };
    }
}
