// Stand-in for Minecraft 1.21.1 (not served here): a side that receives packets.
package net.minecraft.network.protocol;

public interface PacketListener {
}
