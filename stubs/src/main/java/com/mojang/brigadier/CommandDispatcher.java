// Stand-in for com.mojang.brigadier.CommandDispatcher (brigadier): registers literal command trees and runs typed input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command";
    public static final String INCORRECT_ARGUMENT = "Incorrect argument for command";
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs {@code input} (words separated by single spaces, no leading slash) for {@code source}: follows the literal
     * children the source may use, word by word, and runs the last node's command. Nothing matched, or a matched
     * node without a command: "Unknown or incomplete command"; words left that match no usable child:
     * "Incorrect argument for command".
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            CommandNode<S> child = node.getChild(input.substring(cursor, end));
            if (child == null || !child.canUse(source)) {
                throw new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, input, cursor);
            }
            node = child;
            cursor = end == input.length() ? end : end + 1;
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length());
        return node.getCommand().run(new CommandContext<>(source));
    }
}
