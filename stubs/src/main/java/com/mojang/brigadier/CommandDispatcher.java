// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a line against them and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> match = parse(root, reader, source, new LinkedHashMap<>());
        if (match == null) throw CommandSyntaxException.of("Unknown or incomplete command: " + input);
        return match.getCommand().run(match);
    }

    /** Walks the tree depth-first; the first full match that has a command wins. */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (node.getRedirect() != null && node != root) node = node.getRedirect();
        CommandSyntaxException error = null;
        // Children are tried in stored order, and the first one that parses to a command wins;
        // Brigadier instead tries a literal child alone when it matches the next word.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                if (!child.parse(reader, childArgs)) { reader.setCursor(start); continue; }
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                error = e;
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new CommandContext<>(source, reader.getString(), childArgs, child.getCommand());
            } else if (reader.peek() == ' ') {
                reader.skip();
                try {
                    CommandContext<S> found = parse(child, reader, source, childArgs);
                    if (found != null) return found;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            reader.setCursor(start);
        }
        // The last child error is rethrown even when several children failed, whereas Brigadier
        // throws a child's error only when it is the sole one.
        if (error != null) throw error;
        return null;
    }
}
