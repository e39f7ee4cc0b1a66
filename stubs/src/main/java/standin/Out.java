// Part of the stand-in server: the console output, where everything that reaches a player is printed.
package standin;

import net.minecraft.class_2558;
import net.minecraft.class_2561;

import java.util.function.Consumer;

public final class Out {
    private static Consumer<String> sink = System.out::println;

    private Out() {}

    static void setSink(Consumer<String> newSink) { sink = newSink; }

    public static void line(String text) { sink.accept(text); }

    /** A text as a player reads it: colour codes dropped, a clickable command shown after its label. */
    public static String render(class_2561 text) {
        StringBuilder out = new StringBuilder(text.ownString().replaceAll("\u00a7.", ""));
        class_2558 click = text.method_10866().method_10970();
        if (click != null && click.method_10845() == class_2558.class_2559.field_11750) out.append(" {").append(click.method_10844()).append("}");
        for (class_2561 sibling : text.method_10855()) out.append(render(sibling));
        return out.toString();
    }
}
