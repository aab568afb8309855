// Stand-in for Minecraft 1.21.1 (not served here): the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return this.players;
    }

    /**
     * The game's PlayerList has no such method; this only appends to the list.
     */
    public void add(ServerPlayer player) {
        this.players.add(player);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : this.players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
