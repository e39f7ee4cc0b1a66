// Stand-in for Minecraft's TrackedData (class_2940): the key of one value an entity's data tracker holds.
package net.minecraft;

public final class class_2940<T> {
    private final int id;
    private final T defaultValue;

    public class_2940(int id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() { return defaultValue; }
}
