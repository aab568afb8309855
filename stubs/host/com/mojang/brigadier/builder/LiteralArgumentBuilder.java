// Stand-in for Mojang Brigadier (not served here): builds a literal node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        // Yields a plain node; Brigadier builds a LiteralCommandNode that also carries redirect
        // and fork settings.
        CommandNode<S> node = new CommandNode<>(this.literal, this.requirement, this.command);
        for (ArgumentBuilder<S, ?> argument : this.arguments) {
            node.addChild(argument.build());
        }
        return node;
    }
}
