// Stand-in for Minecraft's UuidArgumentType (class_5242): a UUID typed in a command.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

/**
 * Nothing here overrides getExamples, so the brigadier default of an empty list applies, whereas
 * Minecraft's class lists a sample UUID.
 */
public class class_5242 implements ArgumentType<UUID> {
    private class_5242() {}

    /** uuid */
    public static class_5242 method_27643() { return new class_5242(); }

    /** getUuid */
    public static UUID method_27645(CommandContext<class_2168> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        try {
            return UUID.fromString(word);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.of("Invalid UUID");
        }
    }
}
