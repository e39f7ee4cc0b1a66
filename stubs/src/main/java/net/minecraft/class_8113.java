// Stand-in for Minecraft's DisplayEntity (class_8113) and its TextDisplayEntity (class_8123): a text floating in the
// world, held in the entity's data tracker; each text set prints one line.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    private class_8114 billboardMode;

    protected class_8113(class_1299<?> type, class_1937 world) { super(world); }

    /** setBillboardMode */
    public void method_48847(class_8114 mode) { this.billboardMode = mode; }

    /** DisplayEntity.BillboardMode */
    public enum class_8114 {
        field_42409 // CENTER
    }

    /** TextDisplayEntity */
    public static class class_8123 extends class_8113 {
        private static final class_2940<class_2561> TEXT = new class_2940<>(23, class_2561.method_43473());
        private static final class_2940<Integer> LINE_WIDTH = new class_2940<>(24, 200);

        public class_8123(class_1299<?> type, class_1937 world) { super(type, world); }

        /** setText: a display not removed prints the text where it floats, one line (its lines joined by slashes) */
        public void method_48911(class_2561 text) {
            method_5841().method_12778(TEXT, text);
            if (!method_31481()) standin.Out.line(String.format(java.util.Locale.ROOT, "[display %.1f %.1f %.1f] %s", x, y, z,
                String.join(" / ", standin.Out.render(text).lines().filter(l -> !l.isBlank()).toList())));
        }
    }
}
