// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, at what permission level; feedback prints at the console.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.MinecraftServer;
import standin.Out;

import java.util.function.Supplier;

public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_1297 entity, class_3218 world, int level, String name, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.world = world;
        this.level = level;
        this.name = name;
        this.silent = silent;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) { return this.level >= level; }
    /** getServer */
    public MinecraftServer method_9211() { return server; }
    /** getWorld */
    public class_3218 method_9225() { return world; }
    /** getName */
    public String method_9214() { return name; }
    /** getEntity */
    public class_1297 method_9228() { return entity; }
    /** getPlayer */
    public class_3222 method_44023() { return entity instanceof class_3222 p ? p : null; }
    /** isExecutedByPlayer */
    public boolean method_43737() { return entity instanceof class_3222; }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 p) return p;
        throw CommandSyntaxException.of("A player is required to run this command here");
    }

    /** getEntityOrThrow */
    public class_1297 method_9229() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw CommandSyntaxException.of("An entity is required to run this command here");
    }

    /** withSilent */
    public class_2168 method_9217() { return new class_2168(server, entity, world, level, name, true); }
    /** withLevel */
    public class_2168 method_9206(int level) { return new class_2168(server, entity, world, level, name, silent); }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // The broadcast flag is ignored, so operators never get a copy, unlike Minecraft, which
        // sends one to them when it is set and the source is not silent.
        if (!silent) send(feedback.get());
    }

    /** sendMessage */
    public void method_45068(class_2561 message) {
        if (!silent) send(message);
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        if (!silent) send(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
    }

    private void send(class_2561 text) {
        if (entity instanceof class_3222 p) p.method_43496(text);
        else Out.line("[" + name + "] " + Out.render(text));
    }
}
