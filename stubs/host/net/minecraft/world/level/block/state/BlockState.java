// Stand-in for Minecraft 1.21.1 (not served here): one state of a block; states are shared instances.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return this.block;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this.block);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!this.values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this.block);
        }
        for (BlockState state : this.block.getStateDefinition().getPossibleStates()) {
            if (state.values.get(property) == value && matchesExcept(state, property)) {
                return state;
            }
        }
        throw new IllegalStateException("No state for " + property.getName() + "=" + value);
    }

    private boolean matchesExcept(BlockState other, Property<?> property) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : this.values.entrySet()) {
            if (entry.getKey() != property && !entry.getValue().equals(other.values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean is(TagKey<Block> tag) {
        return this.block.builtInTags().contains(tag);
    }

    public boolean isAir() {
        return this.block.properties().isAir;
    }

    public boolean canOcclude() {
        return this.block.properties().canOcclude;
    }

    public boolean canBeReplaced() {
        return this.block.properties().replaceable;
    }

    public int getLightEmission() {
        return this.block.properties().lightEmission.applyAsInt(this);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        // Every state gets the block's one default color here, while Minecraft takes each state's
        // color from the block's properties, which may differ by state.
        return this.block.defaultMapColor();
    }

    public RenderShape getRenderShape() {
        return this.block.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return this.block.getFluidState(this);
    }

    public int getLightBlock(BlockGetter level, BlockPos pos) {
        return this.block.getLightBlock(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.block.getShape(this, level, pos, context);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return this.getShape(level, pos, CollisionContext.empty());
    }

    public boolean isSignalSource() {
        return this.block.isSignalSource(this);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return this.block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    @Override
    public String toString() {
        String properties = this.values.entrySet().stream()
            .map(entry -> entry.getKey().getName() + "=" + entry.getValue().toString().toLowerCase())
            .sorted()
            .collect(Collectors.joining(","));
        return "Block{" + this.block + "}" + (properties.isEmpty() ? "" : "[" + properties + "]");
    }
}
