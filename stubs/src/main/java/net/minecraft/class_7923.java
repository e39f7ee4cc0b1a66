// Stand-in for Minecraft's Registries (class_7923): the item registry, filled by the stand-in Items.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_7923 {
    static final Map<class_2960, class_1792> ITEMS = new LinkedHashMap<>();

    /** ITEM: the stand-in holds every item id it is asked for, as a modded server's registry would */
    public static final class_2378<class_1792> field_41178 = new class_2378<>() {
        @Override
        public class_2960 method_10221(class_1792 item) { return item.id(); }

        @Override
        public class_1792 method_10223(class_2960 id) {
            class_1802.field_8162.id();
            return ITEMS.computeIfAbsent(id, class_1792::new);
        }
    };

    private class_7923() {}
}
