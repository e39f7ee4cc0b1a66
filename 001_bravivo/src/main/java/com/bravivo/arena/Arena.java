/*
 * Holds one named arena with two independent spawn tables: 1v1 keyed spawn1/spawn2, and 2v2 keyed
 * rocket1, rocket2, plasma1 and plasma2. It also keeps a status that lives only in memory.
 * fromJson and toJson carry the name and spawn tables but not the status, so every loaded arena
 * starts AVAILABLE. Readiness checks look for the fixed keys, while the setters accept any key;
 * the command layer limits ids to those fixed names.
 */
package com.bravivo.arena;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Arena {
    private final String name;
    private final Map<String, ArenaSpawn> spawns1v1;
    private final Map<String, ArenaSpawn> spawns2v2;
    private ArenaStatus status;

    public Arena(String name) {
        this.name = name;
        this.spawns1v1 = new HashMap<>();
        this.spawns2v2 = new HashMap<>();
        this.status = ArenaStatus.AVAILABLE;
    }

    /**
     * Requires a name field; either spawn table may be absent and is then left empty. Each entry
     * is decoded by ArenaSpawn.fromJson and stored under the same key it had in the file.
     */
    public static Arena fromJson(JsonObject json) {
        Arena arena = new Arena(json.get("name").getAsString());

        if (json.has("spawns1v1")) {
            JsonObject spawns1v1Json = json.getAsJsonObject("spawns1v1");
            for (String key : spawns1v1Json.keySet()) {
                arena.spawns1v1.put(key, ArenaSpawn.fromJson(spawns1v1Json.getAsJsonObject(key)));
            }
        }

        if (json.has("spawns2v2")) {
            JsonObject spawns2v2Json = json.getAsJsonObject("spawns2v2");
            for (String key : spawns2v2Json.keySet()) {
                arena.spawns2v2.put(key, ArenaSpawn.fromJson(spawns2v2Json.getAsJsonObject(key)));
            }
        }

        return arena;
    }

    /**
     * Always writes both tables, even when they are empty, so a save followed by a load gives back
     * the same spawns; status is not written.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);

        JsonObject spawns1v1Json = new JsonObject();
        for (Map.Entry<String, ArenaSpawn> entry : spawns1v1.entrySet()) {
            spawns1v1Json.add(entry.getKey(), entry.getValue().toJson());
        }
        json.add("spawns1v1", spawns1v1Json);

        JsonObject spawns2v2Json = new JsonObject();
        for (Map.Entry<String, ArenaSpawn> entry : spawns2v2.entrySet()) {
            spawns2v2Json.add(entry.getKey(), entry.getValue().toJson());
        }
        json.add("spawns2v2", spawns2v2Json);

        return json;
    }

    public String getName() {
        return name;
    }

    public ArenaStatus getStatus() {
        return status;
    }

    public void setStatus(ArenaStatus status) {
        this.status = status;
    }

    // 1v1 spawns
    public void setSpawn1v1(String spawnId, ArenaSpawn spawn) {
        spawns1v1.put(spawnId, spawn);
    }

    public ArenaSpawn getSpawn1v1(String spawnId) {
        return spawns1v1.get(spawnId);
    }

    public ArenaSpawn getSpawn1v1_1() {
        return spawns1v1.get("spawn1");
    }

    public ArenaSpawn getSpawn1v1_2() {
        return spawns1v1.get("spawn2");
    }

    /**
     * Checks only that both keys are present, so this turns true as soon as the second of the two
     * spawns is set.
     */
    public boolean is1v1Ready() {
        return spawns1v1.containsKey("spawn1") && spawns1v1.containsKey("spawn2");
    }

    // 2v2 spawns
    public void setSpawn2v2(String spawnId, ArenaSpawn spawn) {
        spawns2v2.put(spawnId, spawn);
    }

    public ArenaSpawn getSpawn2v2(String spawnId) {
        return spawns2v2.get(spawnId);
    }

    public ArenaSpawn getRocket1() {
        return spawns2v2.get("rocket1");
    }

    public ArenaSpawn getRocket2() {
        return spawns2v2.get("rocket2");
    }

    public ArenaSpawn getPlasma1() {
        return spawns2v2.get("plasma1");
    }

    public ArenaSpawn getPlasma2() {
        return spawns2v2.get("plasma2");
    }

    public boolean is2v2Ready() {
        return spawns2v2.containsKey("rocket1") && spawns2v2.containsKey("rocket2") &&
               spawns2v2.containsKey("plasma1") && spawns2v2.containsKey("plasma2");
    }

    public boolean isAvailable() {
        return status == ArenaStatus.AVAILABLE;
    }

    /**
     * The count is the table size: with only spawn1 set this returns 1/2, with nothing set 0/2,
     * and with both set OK.
     */
    public String get1v1Status() {
        if (is1v1Ready()) return "OK";
        int count = spawns1v1.size();
        return count + "/2";
    }

    /**
     * Same scheme for the four 2v2 slots: with rocket1, rocket2 and plasma1 set this returns 3/4.
     */
    public String get2v2Status() {
        if (is2v2Ready()) return "OK";
        int count = spawns2v2.size();
        return count + "/4";
    }
}
