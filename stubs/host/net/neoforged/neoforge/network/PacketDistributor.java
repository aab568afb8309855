// Stand-in for NeoForge 21.1 (not served here): sends payloads between the client and the integrated
// server. Each payload is encoded with its registered codec, decoded on the other side and handed to
// that side's handler with that side's player.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Runs the server handler at once on the calling thread, through the integrated server, where
     * NeoForge would send the payload over the connection.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = MinecraftServer.current();
        if (minecraft.player == null || server == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        deliver(PayloadRegistrar.toServer(payload.type().id()), payload, player);
    }

    /**
     * Only delivers when the target is the local client's player, and every other player gets
     * nothing.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())) {
            deliver(PayloadRegistrar.toClient(payload.type().id()), payload, minecraft.player);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = MinecraftServer.current();
        if (server != null) {
            server.getPlayerList().getPlayers().forEach(player -> sendToPlayer(player, payload));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload, Player receiver) {
        if (registration == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        if (receiver == null) {
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, () -> receiver);
    }
}
