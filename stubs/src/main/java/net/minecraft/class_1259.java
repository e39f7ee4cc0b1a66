// Stand-in for Minecraft's BossBar (class_1259): a bar at the top of the screen with a name, a fill, a colour and a style.
package net.minecraft;

public abstract class class_1259 {
    protected class_2561 name;
    protected float percent = 1.0F;
    protected final class_1260 color;
    protected final class_1261 style;

    protected class_1259(class_2561 name, class_1260 color, class_1261 style) {
        this.name = name;
        this.color = color;
        this.style = style;
    }

    /** setPercent */
    public void method_5408(float percent) { this.percent = percent; }

    /** setName */
    public void method_5413(class_2561 name) { this.name = name; }

    /** BossBar.Color */
    public enum class_1260 {
        field_5784, // RED
        field_5785  // GREEN
    }

    /** BossBar.Style */
    public enum class_1261 {
        field_5796 // NOTCHED_6
    }
}
