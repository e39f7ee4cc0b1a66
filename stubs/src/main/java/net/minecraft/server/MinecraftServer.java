// Stand-in for Minecraft's MinecraftServer: worlds, players, commands, the tick count and tasks due at later ticks.
package net.minecraft.server;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_3738;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MinecraftServer {
    private final Path runDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final List<class_3738> tasks = new ArrayList<>();
    private int ticks;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        for (String id : new String[]{"overworld", "the_nether", "the_end"}) addWorld(class_2960.method_60656(id));
    }

    /** adds a dimension, as a datapack or mod would */
    public class_3218 addWorld(class_2960 id) {
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return worlds.computeIfAbsent(key, k -> new class_3218(this, k));
    }

    /** getRunDirectory */
    public Path method_3831() { return runDirectory; }
    /** getSavePath */
    public Path method_27050(class_5218 path) { return runDirectory.resolve("world").resolve(path.getRelativePath()).normalize(); }
    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }
    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }
    /** getCommandSource: the console, at level 4 */
    public class_2168 method_3739() { return new class_2168(this, null, method_30002(), 4, "Server", false); }
    /** getWorld */
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    /** getOverworld */
    public class_3218 method_30002() { return worlds.values().iterator().next(); }
    /** getWorlds */
    public Iterable<class_3218> method_3738() { return new ArrayList<>(worlds.values()); }
    /** getWorldRegistryKeys */
    public Set<class_5321<class_1937>> method_29435() { return worlds.keySet(); }
    /** getTicks */
    public int method_3780() { return ticks; }

    /** send: queues a task, run once the tick count reaches its creation ticks */
    public void method_18858(class_3738 task) { tasks.add(task); }

    /** execute: runs at the next tick */
    public void execute(Runnable task) { tasks.add(new class_3738(ticks, task)); }

    /** one tick of the server: the count rises and the due tasks run */
    public void tickTasks() {
        ticks++;
        List<class_3738> due = new ArrayList<>();
        for (Iterator<class_3738> it = tasks.iterator(); it.hasNext(); ) {
            class_3738 task = it.next();
            if (task.method_16338() <= ticks) {
                due.add(task);
                it.remove();
            }
        }
        due.forEach(Runnable::run);
    }
}
