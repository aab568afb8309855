// Stand-in for Minecraft 1.21.1 (not served here): the integrated server with its level, players and commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private static volatile MinecraftServer current;
    private final ServerLevel level;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer(ServerLevel level) {
        this.level = level;
        current = this;
    }

    public static MinecraftServer current() {
        return current;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return this.commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        // Always permission level 4 with no entity, unlike the game's, which carries the level and
        // position.
        return new CommandSourceStack(4, null);
    }
}
