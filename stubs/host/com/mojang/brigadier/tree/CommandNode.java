// Stand-in for Mojang Brigadier (not served here): a literal node of the command tree.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class CommandNode<S> {
    private final String literal;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;

    public CommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return this.literal;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    public void addChild(CommandNode<S> node) {
        // A duplicate name replaces the old child; Brigadier merges the new node's command and
        // children into it.
        this.children.put(node.getLiteral(), node);
    }

    public CommandNode<S> getChild(String name) {
        return this.children.get(name);
    }

}
