// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a connected player; what reaches the player prints at the console.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import standin.Out;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995; // server
    public final class_3225 field_13974 = new class_3225(); // interactionManager
    public class_3244 field_13987; // networkHandler
    /**
     * Set directly through setPermissionLevel; Minecraft's player takes its permission level from
     * the server's operator list.
     */
    private int permissionLevel;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
        this.field_13987 = new class_3244(this);
    }

    public String name() { return method_7334().getName(); }

    public int permissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public MinecraftServer method_5682() { return field_13995; }

    /** getServerWorld */
    public class_3218 method_51469() { return (class_3218) world; }

    /** getCommandSource */
    public class_2168 method_5671() {
        return new class_2168(field_13995, this, method_51469(), permissionLevel, name(), false);
    }

    /** sendMessage */
    public void method_43496(class_2561 message) { method_7353(message, false); }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        // Prints instead of sending a packet to the client as Minecraft does; overlay only changes
        // the printed prefix.
        Out.line((overlay ? "[actionbar " : "[to ") + name() + "] " + Out.render(message));
    }

    /** teleport */
    public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
        if (world != target) {
            world.removeEntity(this);
            target.method_8649(this);
        }
        method_5808(x, y, z, yaw, pitch);
        Out.line(String.format(java.util.Locale.ROOT, "[teleport %s] %s %.1f %.1f %.1f", name(), target, x, y, z));
    }

    /** changeGameMode */
    public boolean method_7336(class_1934 mode) {
        if (field_13974.gameMode == mode) return false;
        field_13974.gameMode = mode;
        Out.line("[gamemode " + name() + "] " + mode.method_8381());
        return true;
    }

    @Override
    public void method_7346() {
        boolean open = field_7512 != field_7498;
        super.method_7346();
        if (open) Out.line("[screen " + name() + "] closed");
    }

    /** teleport(world, x, y, z, flags, yaw, pitch) */
    public boolean method_48105(class_3218 target, double x, double y, double z, java.util.Set<class_2709> flags, float yaw, float pitch) {
        method_14251(target, x, y, z, yaw, pitch);
        return true;
    }
}
