// Stand-in for Minecraft's Slot (class_1735): one slot of a screen, backed by an inventory index.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871; // inventory
    private final int index;
    public int field_7874; // id

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
    }

    /** getIndex */
    public int method_34266() { return index; }
    /** getStack */
    public class_1799 method_7677() { return field_7871.method_5438(index); }
    /** hasStack */
    public boolean method_7681() { return !method_7677().method_7960(); }
    /** setStack */
    public void method_7673(class_1799 stack) { field_7871.method_5447(index, stack); }
    /** setStackNoCallbacks */
    public void method_48931(class_1799 stack) { method_7673(stack); }
    /** markDirty */
    public void method_7668() { field_7871.method_5431(); }
    /** takeStack */
    public class_1799 method_7671(int amount) {
        // This copies and shrinks the stack in place instead of asking the inventory to remove it,
        // as Minecraft does.
        class_1799 stack = method_7677();
        if (stack.method_7960()) return class_1799.field_8037;
        class_1799 taken = stack.method_7972();
        taken.method_7939(Math.min(amount, stack.method_7947()));
        stack.method_7934(taken.method_7947());
        if (stack.method_7960()) method_7673(class_1799.field_8037);
        return taken;
    }
}
