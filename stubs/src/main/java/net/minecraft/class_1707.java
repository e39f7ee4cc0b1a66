// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): a chest screen over an inventory, above the player's inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    /**
     * There is no check of the inventory's size against the rows, and no open callback on it, as
     * Minecraft's constructor has.
     */
    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        this.inventory = inventory;
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) method_7621(new class_1735(inventory, i, 0, 0));
        for (int i = 9; i < 36; i++) method_7621(new class_1735(playerInventory, i, 0, 0));
        for (int i = 0; i < 9; i++) method_7621(new class_1735(playerInventory, i, 0, 0));
    }

    /** createGeneric9x3 */
    public static class_1707 method_19245(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17326, syncId, playerInventory, inventory, 3);
    }

    /** createGeneric9x6 */
    public static class_1707 method_19247(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17327, syncId, playerInventory, inventory, 6);
    }

    /** getInventory */
    public class_1263 method_7629() { return inventory; }

    /** getRows */
    public int method_17388() { return rows; }

    /**
     * The screen is always usable here, where Minecraft asks the inventory whether the player may
     * use it.
     */
    @Override
    public boolean method_7597(class_1657 player) { return true; }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        class_1735 slot = method_7611(slotIndex);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        int containerSlots = rows * 9;
        boolean moved = slotIndex < containerSlots
            ? method_7616(stack, containerSlots, field_7761.size(), true)
            : method_7616(stack, 0, containerSlots, false);
        if (!moved) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
        slot.method_7668();
        return original;
    }
}
