/*
 * Wires the mod's two payloads into NeoForge networking: settings updates from client to server,
 * and a flag from server to client saying whether holograms are enabled. The senders build the
 * policy packet from the current server config, for one player or for all of them. Both handlers
 * defer their work with enqueueWork, so block entities and shared state are touched on the main
 * thread rather than the network thread.
 */
package dev.valvolin.network;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinServerConfig;
import dev.valvolin.ValvoLinSharedPolicy;
import dev.valvolin.compat.SableCompat;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ValvoLinNetwork {
    private ValvoLinNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // The direction given here decides where each handler runs: handleUpdate runs on the
        // server and handlePolicy on the client.
        registrar.playToServer(UpdateValvoLinPacket.TYPE, UpdateValvoLinPacket.CODEC, ValvoLinNetwork::handleUpdate);
        registrar.playToClient(ValvoLinPolicyPacket.TYPE, ValvoLinPolicyPacket.CODEC, ValvoLinNetwork::handlePolicy);
    }

    public static void sendToServer(UpdateValvoLinPacket packet) {
        PacketDistributor.sendToServer(packet);
    }

    public static void sendPolicyTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ValvoLinPolicyPacket(ValvoLinServerConfig.hologramsEnabled()));
    }

    public static void sendPolicyToAll() {
        PacketDistributor.sendToAllPlayers(new ValvoLinPolicyPacket(ValvoLinServerConfig.hologramsEnabled()));
    }

    private static void handlePolicy(ValvoLinPolicyPacket packet, IPayloadContext context) {
        // The handler only stores the flag, and client code that reads ValvoLinSharedPolicy sees
        // the new value once this queued task has run.
        context.enqueueWork(() -> ValvoLinSharedPolicy.setClientHologramsEnabled(packet.hologramsEnabled()));
    }

    private static void handleUpdate(UpdateValvoLinPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Nothing happens unless the sender is a server player and the position holds a map
            // block entity.
            if (context.player() instanceof ServerPlayer player) {
                if (player.level().getBlockEntity(packet.pos()) instanceof ValvoLinBlockEntity mapBlock) {
                    // This refresh runs before the distance check, so the block picks up the
                    // current config value even when the update itself is dropped.
                    mapBlock.setServerHologramsEnabled(ValvoLinServerConfig.hologramsEnabled());
                    Vec3 projectedPos = SableCompat.projectedPosition(mapBlock);
                    // Ignore updates from players farther than 8 blocks from the map
                    if (player.distanceToSqr(projectedPos.x, projectedPos.y, projectedPos.z) > 64.0D) {
                        return;
                    }

                    int scanSize = ValvoLinServerConfig.clampScanSize(packet.scanSize());
                    // This takes the already clamped scanSize, so scanSize must be clamped first.
                    int scanHeight = ValvoLinServerConfig.clampScanHeight(packet.scanHeight(), scanSize);
                    mapBlock.applyClientSettings(
                            packet.opacityPercent(),
                            scanSize,
                            scanHeight,
                            ValvoLinServerConfig.clampDisplaySize(packet.displaySize()),
                            ValvoLinServerConfig.clampUpdatesPerSecond(packet.updatesPerSecond()),
                            packet.resolution(),
                            ValvoLinServerConfig.clampOffset(packet.offsetX()),
                            ValvoLinServerConfig.clampOffset(packet.offsetY()),
                            ValvoLinServerConfig.clampOffset(packet.offsetZ()),
                            packet.offsetMode(),
                            ValvoLinServerConfig.allowedRenderMode(packet.renderMode()),
                            packet.samplingFix(),
                            ValvoLinServerConfig.allowedTextureMode(packet.textureMode()),
                            packet.uprightLock(),
                            packet.rotationMode(),
                            packet.powerMode()
                    );
                }
            }
        });
    }
}
