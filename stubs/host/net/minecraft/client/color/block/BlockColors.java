// Stand-in for Minecraft 1.21.1 (not served here): tints for grass, leaves and water; -1 for the rest.
package net.minecraft.client.color.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, Integer> tints = Map.of(
        Blocks.GRASS_BLOCK, 0x91BD59,
        Blocks.OAK_LEAVES, 0x48B518,
        Blocks.WATER, 0x3F76E4
    );

    public boolean hasTint(Block block) {
        return this.tints.containsKey(block);
    }

    /**
     * Ignores level, position and tint index; Minecraft's tint for these blocks varies by biome.
     */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        Integer tint = this.tints.get(state.getBlock());
        return tint == null ? -1 : tint;
    }
}
