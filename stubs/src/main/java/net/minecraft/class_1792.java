// Stand-in for Minecraft's Item (class_1792): an item kind named by its id.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final class_2960 id;

    public class_1792(class_2960 id) { this.id = id; }

    public class_2960 id() { return id; }

    @Override
    public class_1792 method_8389() { return this; }

    /** getName: the item's display name, from its id */
    public class_2561 method_7848() {
        String[] words = id.method_12832().split("_");
        StringBuilder name = new StringBuilder();
        for (String w : words) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }

    @Override
    public String toString() { return id.toString(); }
}
