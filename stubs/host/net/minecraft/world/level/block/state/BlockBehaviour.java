// Stand-in for Minecraft 1.21.1 (not served here): the behaviour a block's states share.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return this.properties;
    }

    public MapColor defaultMapColor() {
        return this.properties.mapColor;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return this.properties.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Minecraft decides this with isSolidRender and propagatesSkylightDown. This stub uses
        // only canOcclude, a single full-cube box and an empty fluid, and returns a fixed 15 where
        // Minecraft returns the level's maximum light level.
        if (state.canOcclude() && isFullBlock(this.getShape(state, level, pos, CollisionContext.empty()))) {
            return 15;
        }
        return state.getFluidState().isEmpty() ? 0 : 1;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    private static boolean isFullBlock(VoxelShape shape) {
        if (shape.toAabbs().size() != 1) {
            return false;
        }
        AABB box = shape.toAabbs().get(0);
        return box.minX == 0 && box.minY == 0 && box.minZ == 0 && box.maxX == 1 && box.maxY == 1 && box.maxZ == 1;
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        /**
         * Drops both numbers. In Minecraft they set how long the block takes to break and how well
         * it resists explosions.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        public Properties strength(float strength) {
            return this.strength(strength, strength);
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }
    }
}
