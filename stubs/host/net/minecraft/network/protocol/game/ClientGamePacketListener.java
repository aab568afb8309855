// Stand-in for Minecraft 1.21.1 (not served here): the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
