// Stand-in for Minecraft's Registry (class_2378): ids to entries.
package net.minecraft;

public interface class_2378<T> {
    /** getId */
    class_2960 method_10221(T entry);

    /** get(id) */
    T method_10223(class_2960 id);
}
