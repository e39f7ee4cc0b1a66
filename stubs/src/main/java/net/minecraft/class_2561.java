// Stand-in for Minecraft's Text (class_2561): a chat component with content, style and siblings.
package net.minecraft;

import com.mojang.brigadier.Message;

import java.util.List;

public interface class_2561 extends Message {
    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(text, null, new Object[0]); }

    /** translatable */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    /** translatable with arguments */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    /** empty */
    static class_5250 method_43473() { return new class_5250("", null, new Object[0]); }

    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();

    /** this component's own text, without siblings */
    String ownString();

    /** copy */
    default class_5250 method_27661() {
        class_5250 copy = ((class_5250) this).shallowCopy();
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling.method_27661());
        return copy;
    }

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(ownString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }
}
