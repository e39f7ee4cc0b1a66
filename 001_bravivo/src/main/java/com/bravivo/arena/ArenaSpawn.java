/*
 * Keeps a PlayerState's six values (x, y, z, yaw, pitch, dimension) and moves them between a live
 * class_3222, a JsonObject and back onto a player. fromPlayer captures where the player stands.
 * toJson writes six keys that fromJson reads back, so a saved spawn rebuilds the same point.
 * teleport applies the point through restore.
 */
package com.bravivo.arena;

import com.bravivo.util.PlayerState;
import com.google.gson.JsonObject;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * A spawn point of an arena: the same point a PlayerState keeps (position, rotation, dimension),
 * saved in the arena file.
 */
public class ArenaSpawn extends PlayerState {

    private ArenaSpawn(class_3222 player) {
        super(player);
    }

    private ArenaSpawn(JsonObject json) {
        // Each key must be present: Gson's get returns null for a missing member, and the chained
        // getAs call then throws.
        super(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
            json.get("yaw").getAsFloat(), json.get("pitch").getAsFloat(),
            class_2960.method_60654(json.get("dimension").getAsString()));
    }

    public static ArenaSpawn fromPlayer(class_3222 player) {
        return new ArenaSpawn(player);
    }

    public static ArenaSpawn fromJson(JsonObject json) {
        return new ArenaSpawn(json);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("yaw", yaw);
        json.addProperty("pitch", pitch);
        json.addProperty("dimension", dimension.toString());
        return json;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void teleport(class_3222 player) {
        restore(player);
    }
}
