/*
 * Server-to-client payload holding one boolean that tells the client whether holograms are
 * enabled. CODEC writes and reads that single boolean, and TYPE is the id ValvoLinNetwork
 * registers it under.
 */
package dev.valvolin.network;

import dev.valvolin.ValvoLinMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ValvoLinPolicyPacket(boolean hologramsEnabled) implements CustomPacketPayload {
    public static final Type<ValvoLinPolicyPacket> TYPE = new Type<>(ValvoLinMod.id("holo_map_policy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ValvoLinPolicyPacket> CODEC = new StreamCodec<>() {
        @Override
        public ValvoLinPolicyPacket decode(RegistryFriendlyByteBuf buffer) {
            // The wire form is exactly one boolean, matching encode below.
            return new ValvoLinPolicyPacket(buffer.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ValvoLinPolicyPacket packet) {
            buffer.writeBoolean(packet.hologramsEnabled());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
