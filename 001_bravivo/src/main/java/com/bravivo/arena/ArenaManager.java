/*
 * Keeps the registry of arenas in memory, keyed by lower-cased name, and mirrors it to a
 * pretty-printed JSON file holding a top-level arenas array. load must run before save writes
 * anything, because load sets the file path. createArena and deleteArena rewrite the whole file
 * after each change, while spawn edits rely on the caller to call save. The filtered getters build
 * new lists, whereas getArenas returns the live map view.
 */
package com.bravivo.arena;

import com.bravivo.BraviVo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

public class ArenaManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Map<String, Arena> arenas = new HashMap<>();
    private Path configPath;

    /**
     * Adds to the existing map rather than clearing it. If reading fails partway, arenas already
     * put before the error stay registered and the error is only logged.
     */
    public void load(MinecraftServer server) {
        // The path is remembered here; until this runs, save returns without writing anything.
        configPath = server.method_3831().resolve("config").resolve("bravivo").resolve("arenas.json");

        try {
            Files.createDirectories(configPath.getParent());

            if (Files.exists(configPath)) {
                String content = Files.readString(configPath);
                // Gson reports malformed JSON with an unchecked exception, caught below with the
                // IOException; an empty file gives null.
                JsonObject json = GSON.fromJson(content, JsonObject.class);

                if (json != null && json.has("arenas")) {
                    JsonArray arenasArray = json.getAsJsonArray("arenas");
                    for (JsonElement element : arenasArray) {
                        Arena arena = Arena.fromJson(element.getAsJsonObject());
                        // The key is lower-cased while the arena keeps its original spelling, so
                        // entries named Main and main in the file collapse into one, the later
                        // entry winning.
                        arenas.put(arena.getName().toLowerCase(), arena);
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            BraviVo.LOGGER.error("Failed to load arenas", e);
        }
    }

    public void save() {
        if (configPath == null) return;

        try {
            JsonObject json = new JsonObject();
            JsonArray arenasArray = new JsonArray();

            for (Arena arena : arenas.values()) {
                arenasArray.add(arena.toJson());
            }

            json.add("arenas", arenasArray);
            // Replaces the whole file with the current map, so disk always matches memory after a
            // successful save.
            Files.writeString(configPath, GSON.toJson(json));
        } catch (IOException e) {
            BraviVo.LOGGER.error("Failed to save arenas", e);
        }
    }

    /**
     * The lookup is case-insensitive: with Main stored, createArena("MAIN") returns false. A new
     * arena is written to disk immediately.
     */
    public boolean createArena(String name) {
        String key = name.toLowerCase();
        if (arenas.containsKey(key)) {
            return false;
        }
        arenas.put(key, new Arena(name));
        save();
        return true;
    }

    public boolean deleteArena(String name) {
        String key = name.toLowerCase();
        if (!arenas.containsKey(key)) {
            return false;
        }
        arenas.remove(key);
        save();
        return true;
    }

    public Optional<Arena> getArena(String name) {
        return Optional.ofNullable(arenas.get(name.toLowerCase()));
    }

    /**
     * Live view of the map, iterated in hash order rather than creation order.
     */
    public Collection<Arena> getArenas() {
        return arenas.values();
    }

    /**
     * Requires both every spawn for the mode and AVAILABLE status; the 2v2 variant below applies
     * the same two filters with its four spawns.
     */
    public Collection<Arena> getAvailable1v1Arenas() {
        return arenas.values().stream()
            .filter(Arena::is1v1Ready)
            .filter(Arena::isAvailable)
            .toList();
    }

    public Collection<Arena> getAvailable2v2Arenas() {
        return arenas.values().stream()
            .filter(Arena::is2v2Ready)
            .filter(Arena::isAvailable)
            .toList();
    }

    /**
     * Filters by readiness only and ignores status, so arenas marked IN_USE are included.
     */
    public Collection<Arena> get1v1Arenas() {
        return arenas.values().stream()
            .filter(Arena::is1v1Ready)
            .toList();
    }

    public Collection<Arena> get2v2Arenas() {
        return arenas.values().stream()
            .filter(Arena::is2v2Ready)
            .toList();
    }
}
