// Stand-in for Minecraft's DataTracker (class_2945): the tracked values of an entity, by key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private final Map<class_2940<?>, Object> values = new HashMap<>();

    /** get: the value set, else the key's default */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        return values.containsKey(data) ? (T) values.get(data) : data.defaultValue();
    }

    /** set */
    public <T> void method_12778(class_2940<T> data, T value) { values.put(data, value); }
}
