// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots, 4 armour slots and the offhand.
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // main
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037); // armor
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037); // offHand
    public final class_1657 field_7546; // player
    public int field_7545; // selectedSlot

    public class_1661(class_1657 player) { this.field_7546 = player; }

    private List<List<class_1799>> parts() { return List.of(field_7547, field_7548, field_7544); }

    @Override
    public int method_5439() { return field_7547.size() + field_7548.size() + field_7544.size(); }

    @Override
    public class_1799 method_5438(int slot) {
        for (List<class_1799> part : parts()) {
            // A negative slot gives the empty stack here, where Minecraft's lookup would throw.
            if (slot < part.size()) return slot >= 0 ? part.get(slot) : class_1799.field_8037;
            slot -= part.size();
        }
        return class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        for (List<class_1799> part : parts()) {
            if (slot < part.size()) {
                part.set(slot, stack);
                return;
            }
            slot -= part.size();
        }
    }

    /** getMainHandStack */
    public class_1799 method_7391() { return field_7547.get(field_7545); }

    /** insertStack: merges into equal stacks, then fills the first empty main slot */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        // This merges from slot 0 onward and puts all that is left into one empty slot, even
        // beyond 64. Minecraft tries the selected and offhand slots first and fills new slots only
        // up to the maximum count.
        for (class_1799 existing : field_7547) {
            if (!existing.method_7960() && class_1799.method_31577(existing, stack) && existing.method_7947() < existing.method_7914()) {
                int moved = Math.min(stack.method_7947(), existing.method_7914() - existing.method_7947());
                existing.method_7933(moved);
                stack.method_7934(moved);
                if (stack.method_7960()) return true;
            }
        }
        for (int i = 0; i < field_7547.size(); i++) {
            if (field_7547.get(i).method_7960()) {
                field_7547.set(i, stack.method_7972());
                stack.method_7939(0);
                return true;
            }
        }
        return false;
    }

    /** getEmptySlot */
    public int method_7376() {
        for (int i = 0; i < field_7547.size(); i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }

    /** the non-empty slots, as the console's inventory line shows them */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < method_5439(); i++) {
            if (!method_5438(i).method_7960()) out.append(out.length() == 0 ? "" : ", ").append("slot ").append(i).append(": ").append(method_5438(i));
        }
        return out.length() == 0 ? "empty" : out.toString();
    }
}
