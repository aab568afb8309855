// Stand-in for Mojang Brigadier (not served here): the source and input of a running command.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return this.source;
    }

}
