// Stand-in for Minecraft 1.21.1 (not served here): an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Unlike Minecraft, this skips collision checks and the placement sound, and leaves the
        // stack unchanged; it only sets the block on the server side.
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        Level level = placeContext.getLevel();
        if (!level.getBlockState(placeContext.getClickedPos()).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        BlockState state = this.block.getStateForPlacement(placeContext);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            level.setBlock(placeContext.getClickedPos(), state, 11);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this.block);
        return "block." + id.getNamespace() + "." + id.getPath();
    }
}
