// Stand-in for Minecraft's Style (class_2583): colour, bold and italic, click and hover events of a text.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(Integer color, Boolean bold, Boolean italic, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** getColor, as RGB */
    public Integer rgb() { return color; }
    /** isBold */
    public boolean method_10984() { return Boolean.TRUE.equals(bold); }
    /** getClickEvent */
    public class_2558 method_10970() { return clickEvent; }
    /** getHoverEvent */
    public class_2568 method_10969() { return hoverEvent; }

    /** withColor(int rgb) */
    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, italic, clickEvent, hoverEvent); }
    /** withColor(Formatting) */
    public class_2583 method_10977(class_124 formatting) { return method_27706(formatting); }
    /** withBold */
    public class_2583 method_10982(Boolean value) { return new class_2583(color, value, italic, clickEvent, hoverEvent); }
    /** withItalic */
    public class_2583 method_10978(Boolean value) { return new class_2583(color, bold, value, clickEvent, hoverEvent); }
    /** withUnderline: the console shows no text decoration, so the stand-in style keeps none */
    public class_2583 method_30938(Boolean value) { return this; }
    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) { return new class_2583(color, bold, italic, event, hoverEvent); }
    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) { return new class_2583(color, bold, italic, clickEvent, event); }

    /** withFormatting */
    public class_2583 method_27706(class_124 formatting) {
        if (formatting == null) return this;
        if (formatting.isColor()) return method_36139(formatting.rgb());
        if (formatting == class_124.field_1067) return method_10982(true);
        if (formatting == class_124.field_1056) return method_10978(true);
        if (formatting == class_124.field_1070) return field_24360;
        return this;
    }

    /** withParent: unset values come from the parent */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic, clickEvent != null ? clickEvent : parent.clickEvent,
            hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
