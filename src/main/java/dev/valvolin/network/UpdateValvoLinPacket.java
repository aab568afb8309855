/*
 * Carries a full set of map-block settings from client to server, keyed by the block's position.
 * The record holds typed values, and CODEC turns them into a fixed sequence of var-ints, floats
 * and a boolean and back again, with enums sent as ordinals. Decode and encode must handle the
 * fields in the same order, so a new field has to go at the same spot in both. type() returns TYPE
 * so the networking layer can match this payload to CODEC.
 */
package dev.valvolin.network;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpdateValvoLinPacket(
        BlockPos pos,
        int opacityPercent,
        int scanSize,
        int scanHeight,
        int displaySize,
        int updatesPerSecond,
        int resolution,
        float offsetX,
        float offsetY,
        float offsetZ,
        ValvoLinBlockEntity.OffsetMode offsetMode,
        ValvoLinBlockEntity.RenderMode renderMode,
        ValvoLinBlockEntity.SamplingFix samplingFix,
        ValvoLinBlockEntity.TextureMode textureMode,
        boolean uprightLock,
        ValvoLinBlockEntity.RotationMode rotationMode,
        ValvoLinBlockEntity.PowerMode powerMode
) implements CustomPacketPayload {
    /**
     * This is the payload's shared identity: ValvoLinNetwork registers CODEC and the server
     * handler under it, so the id must be the same on client and server.
     */
    public static final Type<UpdateValvoLinPacket> TYPE = new Type<>(ValvoLinMod.id("update_holo_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateValvoLinPacket> CODEC = new StreamCodec<>() {
        @Override
        public UpdateValvoLinPacket decode(RegistryFriendlyByteBuf buffer) {
            // Fields are read in exactly the order encode writes them: position, six var-ints,
            // three floats, four enum ordinals, the boolean, then two more ordinals. Any mismatch
            // shifts every later read.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
            int opacityPercent = buffer.readVarInt();
            int scanSize = buffer.readVarInt();
            int scanHeight = buffer.readVarInt();
            int displaySize = buffer.readVarInt();
            int updatesPerSecond = buffer.readVarInt();
            int resolution = buffer.readVarInt();
            float offsetX = buffer.readFloat();
            float offsetY = buffer.readFloat();
            float offsetZ = buffer.readFloat();
            // Enum values arrive here as raw ints and only become constants below, so a malformed
            // id is never used as an array index without a range check.
            int offsetModeId = buffer.readVarInt();
            int renderModeId = buffer.readVarInt();
            int samplingFixId = buffer.readVarInt();
            int textureModeId = buffer.readVarInt();
            boolean uprightLock = buffer.readBoolean();
            int rotationModeId = buffer.readVarInt();
            int powerModeId = buffer.readVarInt();
            // Out-of-range ordinals are clamped to the nearest valid enum constant
            ValvoLinBlockEntity.OffsetMode[] offsetModes = ValvoLinBlockEntity.OffsetMode.values();
            // For an enum with three constants, id 5 gives min(2, 5) = 2, the last constant, and
            // id -1 gives max(0, -1) = 0, the first constant. A valid id such as 1 passes through
            // unchanged.
            ValvoLinBlockEntity.OffsetMode offsetMode = offsetModes[Math.max(0, Math.min(offsetModes.length - 1, offsetModeId))];
            ValvoLinBlockEntity.RenderMode[] renderModes = ValvoLinBlockEntity.RenderMode.values();
            ValvoLinBlockEntity.RenderMode renderMode = renderModes[Math.max(0, Math.min(renderModes.length - 1, renderModeId))];
            ValvoLinBlockEntity.SamplingFix[] samplingFixes = ValvoLinBlockEntity.SamplingFix.values();
            ValvoLinBlockEntity.SamplingFix samplingFix = samplingFixes[Math.max(0, Math.min(samplingFixes.length - 1, samplingFixId))];
            ValvoLinBlockEntity.TextureMode[] textureModes = ValvoLinBlockEntity.TextureMode.values();
            ValvoLinBlockEntity.TextureMode textureMode = textureModes[Math.max(0, Math.min(textureModes.length - 1, textureModeId))];
            ValvoLinBlockEntity.RotationMode[] rotationModes = ValvoLinBlockEntity.RotationMode.values();
            ValvoLinBlockEntity.RotationMode rotationMode = rotationModes[Math.max(0, Math.min(rotationModes.length - 1, rotationModeId))];
            ValvoLinBlockEntity.PowerMode[] powerModes = ValvoLinBlockEntity.PowerMode.values();
            ValvoLinBlockEntity.PowerMode powerMode = powerModes[Math.max(0, Math.min(powerModes.length - 1, powerModeId))];
            // Apart from the enum clamping, values are passed on as they were read; the server
            // handler applies the config helpers to several of the numbers and modes later.
            return new UpdateValvoLinPacket(
                    pos,
                    opacityPercent,
                    scanSize,
                    scanHeight,
                    displaySize,
                    updatesPerSecond,
                    resolution,
                    offsetX,
                    offsetY,
                    offsetZ,
                    offsetMode,
                    renderMode,
                    samplingFix,
                    textureMode,
                    uprightLock,
                    rotationMode,
                    powerMode
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, UpdateValvoLinPacket packet) {
            BlockPos.STREAM_CODEC.encode(buffer, packet.pos());
            buffer.writeVarInt(packet.opacityPercent());
            buffer.writeVarInt(packet.scanSize());
            buffer.writeVarInt(packet.scanHeight());
            buffer.writeVarInt(packet.displaySize());
            buffer.writeVarInt(packet.updatesPerSecond());
            buffer.writeVarInt(packet.resolution());
            buffer.writeFloat(packet.offsetX());
            buffer.writeFloat(packet.offsetY());
            buffer.writeFloat(packet.offsetZ());
            // Enums are sent as ordinal(), so reordering or inserting constants in any of these
            // enums changes what the other side decodes. The clamping in decode only keeps the
            // index in range.
            buffer.writeVarInt(packet.offsetMode().ordinal());
            buffer.writeVarInt(packet.renderMode().ordinal());
            buffer.writeVarInt(packet.samplingFix().ordinal());
            buffer.writeVarInt(packet.textureMode().ordinal());
            buffer.writeBoolean(packet.uprightLock());
            buffer.writeVarInt(packet.rotationMode().ordinal());
            buffer.writeVarInt(packet.powerMode().ordinal());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
