// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and data components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The maximum count is 64 for every item here, where Minecraft reads it from the item's max stack
 * size component, so swords stack to 1 there.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0); // EMPTY

    private final class_1792 item;
    private int count;
    /**
     * This holds only components set on this stack. Minecraft also gives each item default
     * components, which this map lacks, so a get of an unset one is null.
     */
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    /** getItem */
    public class_1792 method_7909() { return item == null ? class_1802.field_8162 : item; }
    /** getCount */
    public int method_7947() { return isEmptyStack() ? 0 : count; }
    /** setCount */
    public void method_7939(int count) { if (this != field_8037) this.count = count; }
    /** increment */
    public void method_7933(int amount) { method_7939(count + amount); }
    /** decrement */
    public void method_7934(int amount) { method_7939(count - amount); }
    /** isEmpty */
    public boolean method_7960() { return isEmptyStack(); }

    private boolean isEmptyStack() { return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0; }

    /** set */
    public <T> T method_57379(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    /** contains */
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); }

    /** remove */
    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) { return (T) components.remove(type); }

    public Map<class_9331<?>, Object> components() { return components; }

    /** copy */
    public class_1799 method_7972() {
        if (isEmptyStack()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** getName: the custom name, else the item's name */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_7848();
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.components.equals(b.components);
    }

    /** getMaxCount */
    public int method_7914() { return 64; }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }

    /** encode(registries, prefix): the id, the count and the custom name, added to the prefix compound */
    public class_2520 method_57376(class_7225.class_7874 registries, class_2520 prefix) {
        // Of all the components, only the custom name is written, unlike Minecraft's codec, which
        // writes every changed one.
        if (isEmptyStack()) throw new IllegalStateException("Cannot encode empty ItemStack");
        class_2487 nbt = (class_2487) prefix;
        nbt.method_10582("id", item.id().toString());
        nbt.method_10569("count", count);
        class_2561 name = method_57824(class_9334.field_49631);
        if (name != null) {
            class_2487 components = new class_2487();
            components.method_10582("minecraft:custom_name", name.getString());
            nbt.method_10566("components", components);
        }
        return nbt;
    }

    /** encode(registries) */
    public class_2520 method_57358(class_7225.class_7874 registries) { return method_57376(registries, new class_2487()); }

    /** fromNbt: empty when the element is no item stack */
    public static java.util.Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 nbt) {
        if (!(nbt instanceof class_2487 c) || class_2960.method_12829(c.method_10558("id")) == null) return java.util.Optional.empty();
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(c.method_10558("id"))),
            c.method_10545("count") ? c.method_10550("count") : 1);
        class_2487 components = c.method_10562("components");
        if (components.method_10545("minecraft:custom_name")) {
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(components.method_10558("minecraft:custom_name")));
        }
        return java.util.Optional.of(stack);
    }
}
