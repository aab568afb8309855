// Stand-in for Minecraft 1.21.1 (not served here): a block position.
package net.minecraft.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * Writes three ints, twelve bytes in all, while Minecraft's codec packs the position into one
     * long.
     */
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BlockPos decode(FriendlyByteBuf buffer) {
            return new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
        }

        @Override
        public void encode(FriendlyByteBuf buffer, BlockPos pos) {
            buffer.writeInt(pos.getX());
            buffer.writeInt(pos.getY());
            buffer.writeInt(pos.getZ());
        }
    };

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Position position) {
        return containing(position.x(), position.y(), position.z());
    }

    /**
     * Always makes a new BlockPos, even for a zero offset, while Minecraft returns this.
     */
    public BlockPos offset(int x, int y, int z) {
        return new BlockPos(this.getX() + x, this.getY() + y, this.getZ() + z);
    }

    public BlockPos offset(Vec3i other) {
        return this.offset(other.getX(), other.getY(), other.getZ());
    }

    public BlockPos subtract(Vec3i other) {
        return this.offset(-other.getX(), -other.getY(), -other.getZ());
    }

    public BlockPos relative(Direction direction) {
        return this.offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above() {
        return this.relative(Direction.UP);
    }

    public BlockPos below() {
        return this.relative(Direction.DOWN);
    }

    public BlockPos immutable() {
        return this;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.setX(x);
            this.setY(y);
            this.setZ(z);
            return this;
        }

        public MutableBlockPos setWithOffset(Vec3i pos, Direction direction) {
            return this.set(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(this.getX(), this.getY(), this.getZ());
        }
    }
}
