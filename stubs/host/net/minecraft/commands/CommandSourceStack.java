// Stand-in for Minecraft 1.21.1 (not served here): who runs a command, with the feedback it got.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final ServerPlayer player;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(int permissionLevel, ServerPlayer player) {
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    /**
     * The message is only kept in the list and broadcastToAdmins is ignored, while Minecraft sends
     * it to the source and may tell operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        this.feedback.add(message.get());
    }

    public List<Component> feedback() {
        return this.feedback;
    }
}
