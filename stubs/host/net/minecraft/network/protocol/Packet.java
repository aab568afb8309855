// Stand-in for Minecraft 1.21.1 (not served here): a packet for a listener.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
}
