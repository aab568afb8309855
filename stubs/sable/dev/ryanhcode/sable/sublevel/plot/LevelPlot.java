// Stand-in for the Sable mod (not served here): a ship's plot of blocks.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A cube of the level around the centre block; the ship's blocks are set on the level as usual. */
public class LevelPlot {
    private static final int RADIUS = 16;
    private final Level level;
    private final BlockPos centerBlock;

    public LevelPlot(Level level, BlockPos centerBlock) {
        this.level = level;
        this.centerBlock = centerBlock.immutable();
    }

    public BlockPos getCenterBlock() {
        return this.centerBlock;
    }

    public boolean contains(BlockPos pos) {
        return Math.abs(pos.getX() - this.centerBlock.getX()) <= RADIUS
            && Math.abs(pos.getY() - this.centerBlock.getY()) <= RADIUS
            && Math.abs(pos.getZ() - this.centerBlock.getZ()) <= RADIUS;
    }

    /** Reads the plot at level positions; nothing lies outside it. */
    public LevelPlot getEmbeddedLevelAccessor() {
        return this;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.contains(pos) ? this.level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /** Inclusive bounds of the plot's blocks, or null while it holds none. */
    public Bounds getBoundingBox() {
        Bounds bounds = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -RADIUS; y <= RADIUS; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    pos.set(this.centerBlock.getX() + x, this.centerBlock.getY() + y, this.centerBlock.getZ() + z);
                    if (!this.level.getBlockState(pos).isAir()) {
                        bounds = bounds == null ? new Bounds(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                            : new Bounds(Math.min(bounds.minX, pos.getX()), Math.min(bounds.minY, pos.getY()), Math.min(bounds.minZ, pos.getZ()),
                                Math.max(bounds.maxX, pos.getX()), Math.max(bounds.maxY, pos.getY()), Math.max(bounds.maxZ, pos.getZ()));
                    }
                }
            }
        }
        return bounds;
    }

    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
