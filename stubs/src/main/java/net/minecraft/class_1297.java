// Stand-in for Minecraft's Entity (class_1297): an id, a name, a position and a world; no physics.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike Minecraft, an entity with no custom name is named after its Java class, its display name
 * carries no team styling, and command tags have no 1024 cap.
 */
public abstract class class_1297 {
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yaw, pitch;
    protected class_1937 world;
    protected class_2561 customName;
    protected boolean customNameVisible, invisible, noGravity;
    protected class_5529 removalReason;
    protected final Set<String> commandTags = new LinkedHashSet<>();
    private final class_2945 dataTracker = new class_2945();

    protected class_1297(class_1937 world) { this.world = world; }

    void setWorld(class_1937 world) { this.world = world; }

    /** a name for an entity without a custom name */
    protected String typeName() { return getClass().getSimpleName(); }

    /** getUuid */
    public UUID method_5667() { return uuid; }
    /** getUuidAsString */
    public String method_5845() { return uuid.toString(); }
    /** getName */
    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(typeName()); }
    /** getDisplayName */
    public class_2561 method_5476() { return method_5477(); }
    /** getX */
    public double method_23317() { return x; }
    /** getY */
    public double method_23318() { return y; }
    /** getZ */
    public double method_23321() { return z; }
    /** getYaw */
    public float method_36454() { return yaw; }
    /** getPitch */
    public float method_36455() { return pitch; }
    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }
    /** getBlockPos */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    /** getWorld */
    public class_1937 method_37908() { return world; }
    /** getServer */
    public MinecraftServer method_5682() { return world instanceof class_3218 w ? w.method_8503() : null; }

    /** refreshPositionAndAngles */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        // Pitch is stored as given, where Minecraft clamps it to -90..90.
        this.pitch = pitch;
    }

    /** setCustomName */
    public void method_5665(class_2561 name) { this.customName = name; }
    /** getCustomName */
    public class_2561 method_5797() { return customName; }
    /** setCustomNameVisible */
    public void method_5880(boolean visible) { this.customNameVisible = visible; }
    /** setInvisible */
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    /** setNoGravity */
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }
    /** addCommandTag */
    public boolean method_5780(String tag) { return commandTags.add(tag); }
    /** getCommandTags */
    public Set<String> method_5752() { return commandTags; }
    /** isAlive */
    public boolean method_5805() { return removalReason == null; }
    /** getDataTracker */
    public class_2945 method_5841() { return dataTracker; }
    /** isRemoved */
    public boolean method_31481() { return removalReason != null; }

    /** remove */
    public void method_5650(class_5529 reason) {
        removalReason = reason;
        // Passes the entity to its world's removeEntity, without the passenger and vehicle
        // detaching Minecraft does.
        if (world != null) world.removeEntity(this);
    }

    /** Entity.RemovalReason */
    public enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27000, // UNLOADED_TO_CHUNK
        field_27001, // UNLOADED_WITH_PLAYER
        field_27002  // CHANGED_DIMENSION
    }

    /** getRegistryManager */
    public class_7225.class_7874 method_56673() { return REGISTRIES; }

    private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {};
}
