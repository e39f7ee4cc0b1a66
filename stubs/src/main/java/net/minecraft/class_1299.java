// Stand-in for Minecraft's EntityType (class_1299): the kinds of entity the code creates, by id.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_8113.class_8123> field_42457 = new class_1299<>(class_2960.method_60656("text_display")); // TEXT_DISPLAY

    private final class_2960 id;

    private class_1299(class_2960 id) { this.id = id; }

    @Override
    public String toString() { return id.toString(); }
}
