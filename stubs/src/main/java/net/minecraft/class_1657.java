// Stand-in for Minecraft's PlayerEntity (class_1657): a profile, an inventory and the screen open before the player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

/**
 * Unlike Minecraft's player screen handler, this one has no slots, and its quick move always gives
 * the empty stack.
 */
public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1702 hungerManager = new class_1702();
    public final class_1703 field_7498; // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler
    private class_2561 screenTitle;
    private int nextSyncId;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.getId();
        this.field_7498 = new class_1703(null, 0) {
            @Override
            public boolean method_7597(class_1657 player) { return true; }

            @Override
            public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
        };
        this.field_7512 = field_7498;
    }

    @Override
    protected String typeName() { return profile.getName(); }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    /** getGameProfile */
    public GameProfile method_7334() { return profile; }
    /** getInventory */
    public class_1661 method_31548() { return inventory; }

    /** getHungerManager */
    public class_1702 method_7344() { return hungerManager; }

    /** dropItem: the stack falls at the player's feet */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        // The item appears at the player's own position with no pickup delay or velocity, unlike
        // Minecraft's drop from about eye height.
        class_1542 item = new class_1542(world, x, y, z, stack);
        world.method_8649(item);
        return item;
    }

    /** sendMessage(text, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {}

    /** the title of the open screen, null when none is open */
    public class_2561 screenTitle() { return field_7512 == field_7498 ? null : screenTitle; }

    /** openHandledScreen */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != field_7498) method_7346();
        nextSyncId = nextSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(nextSyncId, inventory, this);
        if (handler == null) return OptionalInt.empty();
        screenTitle = factory.method_5476();
        field_7512 = handler;
        return OptionalInt.of(nextSyncId);
    }

    /** closeHandledScreen */
    public void method_7346() {
        class_1703 open = field_7512;
        field_7512 = field_7498;
        if (open != field_7498) open.method_7595(this);
    }
}
