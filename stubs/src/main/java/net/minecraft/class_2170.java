// Stand-in for Minecraft's CommandManager (class_2170): the server's dispatcher; runs command lines with their errors sent back.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2170 {
    private static final Logger LOGGER = LoggerFactory.getLogger("CommandManager");
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) { return LiteralArgumentBuilder.literal(literal); }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    /** executeWithPrefix: runs a command line, a leading slash removed */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Only the exception's message goes back, without the command context and marker that
            // Minecraft adds after a syntax error.
            source.method_9213(e.getRawMessage() instanceof class_2561 t ? t : class_2561.method_43470(e.getMessage()));
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    /** CommandManager.RegistrationEnvironment */
    public enum class_5364 {
        field_25419, // ALL
        field_25421, // DEDICATED
        field_25420  // INTEGRATED
    }
}
