/*
 * Lists the two duel formats, each with a short display label and the total number of players that
 * format involves.
 */
package com.bravivo.duel;

public enum DuelType {
    ONE_V_ONE("1v1", 2),
    TWO_V_TWO("2v2", 4);

    private final String displayName;
    private final int playerCount;

    DuelType(String displayName, int playerCount) {
        this.displayName = displayName;
        this.playerCount = playerCount;
    }

    public String getDisplayName() { return displayName; }
    public int getPlayerCount() { return playerCount; }
}
