// Stand-in for Minecraft's ScreenHandler (class_1703): an open screen's slots, the cursor stack and slot clicks.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    public final int field_7763; // syncId
    private final class_3917<?> type;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    /** addSlot */
    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    /** getSlot */
    public class_1735 method_7611(int index) { return field_7761.get(index); }
    /** getCursorStack */
    public class_1799 method_34255() { return cursorStack; }
    /** setCursorStack */
    public void method_34254(class_1799 stack) { cursorStack = stack; }
    /** sendContentUpdates */
    public void method_7623() {}
    /** canUse */
    public abstract boolean method_7597(class_1657 player);
    /** quickMove */
    public abstract class_1799 method_7601(class_1657 player, int slot);

    /** onClosed: what the cursor holds goes back to the player */
    public void method_7595(class_1657 player) {
        // Any part the inventory cannot take is lost when the cursor is cleared, unlike Minecraft,
        // which drops it in the world.
        if (!cursorStack.method_7960()) {
            player.method_31548().method_7394(cursorStack);
            cursorStack = class_1799.field_8037;
        }
    }

    /** onSlotClick: pick up, put down, merge or swap with the cursor; shift-click moves the stack across */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Only pickup and quick move act here. Other action types, and out-of-range indexes such
        // as Minecraft's outside click that drops the cursor, do nothing, and slot limits go
        // unchecked.
        if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotIndex);
        if (actionType == class_1713.field_7794) {
            method_7601(player, slotIndex);
            return;
        }
        if (actionType != class_1713.field_7790) return;
        class_1799 inSlot = slot.method_7677();
        if (cursorStack.method_7960()) {
            if (inSlot.method_7960()) return;
            int amount = button == 1 ? (inSlot.method_7947() + 1) / 2 : inSlot.method_7947();
            cursorStack = slot.method_7671(amount);
        } else if (inSlot.method_7960()) {
            int amount = button == 1 ? 1 : cursorStack.method_7947();
            class_1799 placed = cursorStack.method_7972();
            placed.method_7939(amount);
            slot.method_7673(placed);
            cursorStack.method_7934(amount);
            if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
        } else if (class_1799.method_31577(inSlot, cursorStack)) {
            int moved = Math.min(button == 1 ? 1 : cursorStack.method_7947(), inSlot.method_7914() - inSlot.method_7947());
            inSlot.method_7933(moved);
            cursorStack.method_7934(moved);
            if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
        } else {
            slot.method_7673(cursorStack);
            cursorStack = inSlot;
        }
        slot.method_7668();
    }

    /** insertItem: moves the stack into slots [start, end) */
    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int n = 0; n < endIndex - startIndex && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(fromLast ? endIndex - 1 - n : startIndex + n);
                class_1799 target = slot.method_7677();
                if (pass == 0 && !target.method_7960() && class_1799.method_31577(target, stack)) {
                    int amount = Math.min(stack.method_7947(), target.method_7914() - target.method_7947());
                    if (amount > 0) {
                        target.method_7933(amount);
                        stack.method_7934(amount);
                        moved = true;
                    }
                } else if (pass == 1 && target.method_7960()) {
                    // The whole remaining stack goes into the first empty slot, even beyond its
                    // maximum count, unlike Minecraft, which splits it at the slot's limit.
                    slot.method_7673(stack.method_7972());
                    stack.method_7939(0);
                    moved = true;
                }
            }
        }
        return moved;
    }

    public class_3917<?> type() { return type; }
}
