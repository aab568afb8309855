// Stand-in for Minecraft 1.21.1 (not served here): typed reads and writes over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Wraps the buffer without extending ByteBuf as the game's class does, so only the methods here
 * can be called.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            this.source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        this.source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte read;
        do {
            read = this.source.readByte();
            value |= (read & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((read & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeInt(int value) {
        this.source.writeInt(value);
        return this;
    }

    public int readInt() {
        return this.source.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        this.source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return this.source.readFloat();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }
}
