// Stand-in for Mojang Brigadier (not served here): registers literal command trees and runs input
// against them. A node the source may not use is treated as absent.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return this.root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier itself does not strip a leading slash, since Minecraft's command layer does
        // that before dispatch; this stub strips it here.
        String command = input.startsWith("/") ? input.substring(1) : input;
        CommandNode<S> node = this.root;
        int cursor = 0;
        for (String word : command.trim().split("\\s+")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command", command, cursor);
            }
            node = child;
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", command, command.length());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
