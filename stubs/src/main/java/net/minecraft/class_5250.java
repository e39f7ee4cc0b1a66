// Stand-in for Minecraft's MutableText (class_5250): literal or translatable content, a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    class_5250 shallowCopy() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.style = style;
        return copy;
    }

    @Override
    public String ownString() {
        if (literal != null) return literal;
        return standin.Lang.translate(key, args);
    }

    @Override
    public class_2583 method_10866() { return style; }

    @Override
    public List<class_2561> method_10855() { return siblings; }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** append(String) */
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    /** fillStyle */
    public class_5250 method_27696(class_2583 parent) {
        style = style.method_27702(parent);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_27706(formatting);
        return this;
    }

    /** formatted(...) */
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    /**
     * The plain string is returned here, whereas Minecraft's MutableText prints its content, style
     * and siblings for debugging.
     */
    @Override
    public String toString() { return getString(); }
}
