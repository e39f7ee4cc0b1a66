/*
 * Registers the /arena command tree for creating, deleting, listing and inspecting arenas, and for
 * recording spawn points from the running player's position. Each handler reads its word
 * arguments, reaches the arena manager through the mod singleton, and returns 1 on success or 0
 * after reporting the failure to the source. Suggestions come from the live registry and the fixed
 * spawn-id lists, but execution re-validates mode and spawn id, since typed input need not match a
 * suggestion. Only setSpawn saves explicitly; create and delete rely on the manager's own save.
 */
package com.bravivo.command;

import com.bravivo.BraviVo;
import com.bravivo.arena.Arena;
import com.bravivo.arena.ArenaManager;
import com.bravivo.arena.ArenaSpawn;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ArenaCommand {

    /**
     * These lists are the only spawn ids setSpawn accepts and the only ones suggested; they must
     * match the keys Arena checks for readiness, or a set spawn would never count toward ready.
     */
    private static final List<String> SPAWN_TYPES_1V1 = Arrays.asList("spawn1", "spawn2");
    private static final List<String> SPAWN_TYPES_2V2 = Arrays.asList("rocket1", "rocket2", "plasma1", "plasma2");

    /**
     * Suggests stored display names; since every lookup lower-cases its input, any casing of a
     * suggestion resolves to the same arena.
     */
    private static final SuggestionProvider<class_2168> ARENA_SUGGESTIONS = (context, builder) -> {
        ArenaManager manager = BraviVo.getInstance().getArenaManager();
        for (Arena arena : manager.getArenas()) {
            builder.suggest(arena.getName());
        }
        return builder.buildFuture();
    };

    private static final SuggestionProvider<class_2168> MODE_SUGGESTIONS = (context, builder) -> {
        builder.suggest("1v1");
        builder.suggest("2v2");
        return builder.buildFuture();
    };

    /**
     * Any mode other than exactly 1v1 gets the 2v2 list, a mistyped mode included; setSpawn
     * rejects such a mode later. This provider is attached only under the mode argument, so the
     * mode lookup always finds a value.
     */
    private static final SuggestionProvider<class_2168> SPAWN_SUGGESTIONS = (context, builder) -> {
        String mode = StringArgumentType.getString(context, "mode");
        List<String> spawns = mode.equals("1v1") ? SPAWN_TYPES_1V1 : SPAWN_TYPES_2V2;
        for (String spawn : spawns) {
            builder.suggest(spawn);
        }
        return builder.buildFuture();
    };

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requirement check sits on the root node, so it gates every subcommand. word()
        // arguments take a single unquoted token, so arena names and spawn ids cannot contain
        // spaces.
        dispatcher.register(
            class_2170.method_9247("arena")
                .requires(source -> source.method_9259(4))

                // /arena create <name>
                .then(class_2170.method_9247("create")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(ArenaCommand::createArena)))

                // /arena delete <name>
                .then(class_2170.method_9247("delete")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .suggests(ARENA_SUGGESTIONS)
                        .executes(ArenaCommand::deleteArena)))

                // /arena setspawn <name> <mode> <id>
                .then(class_2170.method_9247("setspawn")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .suggests(ARENA_SUGGESTIONS)
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                            .suggests(MODE_SUGGESTIONS)
                            .then(class_2170.method_9244("spawnId", StringArgumentType.word())
                                .suggests(SPAWN_SUGGESTIONS)
                                .executes(ArenaCommand::setSpawn)))))

                // /arena list
                .then(class_2170.method_9247("list")
                    .executes(ArenaCommand::listArenas))

                // /arena info <name>
                .then(class_2170.method_9247("info")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .suggests(ARENA_SUGGESTIONS)
                        .executes(ArenaCommand::arenaInfo)))
        );
    }

    /**
     * A case-insensitive clash makes createArena return false, so typing main when Main exists
     * reports already_exists with the typed spelling.
     */
    private static int createArena(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "name");
        ArenaManager manager = BraviVo.getInstance().getArenaManager();

        if (manager.createArena(name)) {
            context.getSource().method_9226(() ->
                class_2561.method_43469("bravivo.arena.created", name).method_27692(class_124.field_1060), true);
            return 1;
        } else {
            context.getSource().method_9213(class_2561.method_43469("bravivo.arena.already_exists", name));
            return 0;
        }
    }

    private static int deleteArena(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "name");
        ArenaManager manager = BraviVo.getInstance().getArenaManager();

        if (manager.deleteArena(name)) {
            context.getSource().method_9226(() ->
                class_2561.method_43469("bravivo.arena.deleted", name).method_27692(class_124.field_1054), true);
            return 1;
        } else {
            context.getSource().method_9213(class_2561.method_43469("bravivo.arena.not_found", name));
            return 0;
        }
    }

    /**
     * A non-player source is rejected before any lookup. Nothing is stored or saved unless the
     * arena exists and both mode and id pass validation.
     */
    private static int setSpawn(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        class_3222 player = source.method_44023();

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player"));
            return 0;
        }

        String arenaName = StringArgumentType.getString(context, "name");
        String mode = StringArgumentType.getString(context, "mode");
        String spawnId = StringArgumentType.getString(context, "spawnId");

        ArenaManager manager = BraviVo.getInstance().getArenaManager();
        Arena arena = manager.getArena(arenaName).orElse(null);

        if (arena == null) {
            source.method_9213(class_2561.method_43469("bravivo.arena.not_found", arenaName));
            return 0;
        }

        // Captures the player's position at the moment the command runs; the spawn is built before
        // mode validation, but it is only kept if validation succeeds.
        ArenaSpawn spawn = ArenaSpawn.fromPlayer(player);

        // The mode comparison is exact and case-sensitive: 1V1 falls through to the invalid-mode
        // branch.
        if (mode.equals("1v1")) {
            if (!SPAWN_TYPES_1V1.contains(spawnId)) {
                source.method_9213(class_2561.method_43470("Invalid 1v1 spawn ID. Use: spawn1 or spawn2"));
                return 0;
            }
            arena.setSpawn1v1(spawnId, spawn);
        } else if (mode.equals("2v2")) {
            if (!SPAWN_TYPES_2V2.contains(spawnId)) {
                source.method_9213(class_2561.method_43470("Invalid 2v2 spawn ID. Use: rocket1, rocket2, plasma1, or plasma2"));
                return 0;
            }
            arena.setSpawn2v2(spawnId, spawn);
        } else {
            source.method_9213(class_2561.method_43470("Invalid mode. Use: 1v1 or 2v2"));
            return 0;
        }

        // Saving is needed here because the Arena setters only change memory; without it, the new
        // spawn would be lost on a restart that skips the stop hook.
        manager.save();
        source.method_9226(() ->
            class_2561.method_43469("bravivo.arena.spawn_set", spawnId, arenaName)
                .method_27692(class_124.field_1060), true);
        return 1;
    }

    /**
     * Always returns 1, even with no arenas. For example, an arena with only spawn1 and no 2v2
     * spawns shows [1v1: 1/2] [2v2: 0/4], both in the incomplete style. A complete table shows OK
     * in the ready style.
     */
    private static int listArenas(CommandContext<class_2168> context) {
        ArenaManager manager = BraviVo.getInstance().getArenaManager();
        class_2168 source = context.getSource();

        source.method_9226(() -> class_2561.method_43471("bravivo.arena.list_header")
            .method_27692(class_124.field_1065), false);

        if (manager.getArenas().isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("  No arenas created yet.")
                .method_27692(class_124.field_1080), false);
        } else {
            for (Arena arena : manager.getArenas()) {
                String status1v1 = arena.get1v1Status();
                String status2v2 = arena.get2v2Status();

                class_124 color1v1 = arena.is1v1Ready() ? class_124.field_1060 : class_124.field_1061;
                class_124 color2v2 = arena.is2v2Ready() ? class_124.field_1060 : class_124.field_1061;

                // The message is built in a supplier that captures this iteration's locals, so
                // each line keeps its own arena's name, statuses and styles.
                source.method_9226(() -> class_2561.method_43470("  - " + arena.getName() + " ")
                    .method_27692(class_124.field_1068)
                    .method_10852(class_2561.method_43470("[1v1: " + status1v1 + "]").method_27692(color1v1))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(class_2561.method_43470("[2v2: " + status2v2 + "]").method_27692(color2v2)), false);
            }
        }

        return 1;
    }

    /**
     * Prints every fixed slot whether set or not, so a missing spawn shows as Not set instead of
     * being omitted. The status shown is the in-memory one, which is AVAILABLE after any restart.
     */
    private static int arenaInfo(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "name");
        ArenaManager manager = BraviVo.getInstance().getArenaManager();
        Arena arena = manager.getArena(name).orElse(null);

        if (arena == null) {
            context.getSource().method_9213(class_2561.method_43469("bravivo.arena.not_found", name));
            return 0;
        }

        class_2168 source = context.getSource();

        source.method_9226(() -> class_2561.method_43470("=== Arena: " + arena.getName() + " ===")
            .method_27692(class_124.field_1065), false);

        source.method_9226(() -> class_2561.method_43470("Status: " + arena.getStatus().name())
            .method_27692(class_124.field_1068), false);

        // 1v1 spawns
        source.method_9226(() -> class_2561.method_43470("1v1 Spawns:")
            .method_27692(class_124.field_1075), false);
        source.method_9226(() -> formatSpawnInfo("  spawn1", arena.getSpawn1v1("spawn1")), false);
        source.method_9226(() -> formatSpawnInfo("  spawn2", arena.getSpawn1v1("spawn2")), false);

        // 2v2 spawns
        source.method_9226(() -> class_2561.method_43470("2v2 Spawns (Team Rocket):")
            .method_27692(class_124.field_1061), false);
        source.method_9226(() -> formatSpawnInfo("  rocket1", arena.getSpawn2v2("rocket1")), false);
        source.method_9226(() -> formatSpawnInfo("  rocket2", arena.getSpawn2v2("rocket2")), false);

        source.method_9226(() -> class_2561.method_43470("2v2 Spawns (Team Plasma):")
            .method_27692(class_124.field_1078), false);
        source.method_9226(() -> formatSpawnInfo("  plasma1", arena.getSpawn2v2("plasma1")), false);
        source.method_9226(() -> formatSpawnInfo("  plasma2", arena.getSpawn2v2("plasma2")), false);

        return 1;
    }

    /**
     * Coordinates print with one decimal each: 10.25, 64.0, -3.5 shows as 10.3, 64.0, -3.5. A null
     * spawn is shown as Not set in the incomplete style.
     */
    private static class_2561 formatSpawnInfo(String label, ArenaSpawn spawn) {
        if (spawn == null) {
            return class_2561.method_43470(label + ": ").method_27692(class_124.field_1068)
                .method_10852(class_2561.method_43470("Not set").method_27692(class_124.field_1061));
        }
        return class_2561.method_43470(label + ": ").method_27692(class_124.field_1068)
            .method_10852(class_2561.method_43470(String.format("%.1f, %.1f, %.1f", spawn.getX(), spawn.getY(), spawn.getZ()))
                .method_27692(class_124.field_1060));
    }
}
