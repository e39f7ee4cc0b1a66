// Stand-in for Minecraft's ItemEntity (class_1542): an item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_1799 stack;
    private int pickupDelay;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(world);
        this.stack = stack;
        method_5808(x, y, z, 0, 0);
    }

    @Override
    protected String typeName() { return "Item " + stack; }

    /** setPickupDelay */
    public void method_6982(int pickupDelay) { this.pickupDelay = pickupDelay; }
}
