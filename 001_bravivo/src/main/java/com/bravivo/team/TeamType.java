package com.bravivo.team;

import net.minecraft.class_124;

/**
 * Énumération des types d'équipes (2v2)
 */
public enum TeamType {
    /**
     * These two colors are the same ones sendTeamDuelInvitation uses for each side.
     */
    TEAM_ROCKET("Team Rocket", class_124.field_1061, "rocket"),
    TEAM_PLASMA("Team Plasma", class_124.field_1078, "plasma");

    private final String displayName;
    private final class_124 color;
    private final String spawnPrefix;

    TeamType(String displayName, class_124 color, String spawnPrefix) {
        this.displayName = displayName;
        this.color = color;
        this.spawnPrefix = spawnPrefix;
    }

    public String getDisplayName() {
        return displayName;
    }

    public class_124 getColor() {
        return color;
    }

    public String getSpawnPrefix() {
        return spawnPrefix;
    }

    /**
     * Retourne le nom du spawn 1 pour cette équipe
     */
    public String getSpawn1() {
        // For example, TEAM_ROCKET gives "rocket1". Changing spawnPrefix renames both spawns of
        // that team.
        return spawnPrefix + "1";
    }

    /**
     * Retourne le nom du spawn 2 pour cette équipe
     */
    public String getSpawn2() {
        // For example, TEAM_PLASMA gives "plasma2".
        return spawnPrefix + "2";
    }
}
