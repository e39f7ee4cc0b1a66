// Stand-in for Minecraft's ServerWorld (class_3218): a loaded dimension of the stand-in server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer method_8503() { return server; }

    /** getPlayers */
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_3222 p) players.add(p);
        return players;
    }

    /** spawnParticles: prints one line */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
                                                   double deltaX, double deltaY, double deltaZ, double speed) {
        standin.Out.line(String.format(java.util.Locale.ROOT, "[particles] %d %s at %.1f %.1f %.1f in %s", count, particle, x, y, z, this));
        return count;
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() { return new ArrayList<>(entities); }

    /** getTime: the stand-in's world time is the server's tick count */
    public long method_8510() { return server.method_3780(); }

    /** getSpawnPos: the stand-in's worlds have their spawn at 0, 64, 0 */
    public class_2338 method_43126() { return new class_2338(0, 64, 0); }
}
