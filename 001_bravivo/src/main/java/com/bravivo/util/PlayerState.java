/*
 * Captures a player's position, facing and dimension identifier when constructed, and later
 * teleports a player back to them.
 */
package com.bravivo.util;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Classe pour sauvegarder l'état d'un joueur avant un duel
 */
public class PlayerState {
    protected final double x, y, z;
    protected final float yaw, pitch;
    /**
     * Kept as an identifier, not a world object, so restore must look the world up again.
     */
    protected final class_2960 dimension;

    protected PlayerState(double x, double y, double z, float yaw, float pitch, class_2960 dimension) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
    }

    public PlayerState(class_3222 player) {
        this.x = player.method_23317();
        this.y = player.method_23318();
        this.z = player.method_23321();
        this.yaw = player.method_36454();
        this.pitch = player.method_36455();
        this.dimension = player.method_37908().method_27983().method_29177();
    }

    public void restore(class_3222 player) {
        class_3218 world = player.method_5682().method_3847(
                class_5321.method_29179(class_7924.field_41223, dimension)
        );

        // If the server has no world under that key, nothing happens: the player stays put and no
        // error is reported.
        if (world != null) {
            player.method_14251(world, x, y, z, yaw, pitch);
        }
    }
}
