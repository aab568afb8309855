// Stand-in for Minecraft 1.21.1 (not served here): lets Block build its state definition.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.world.level.block.Block;

public final class StateDefinitionAccess {
    private StateDefinitionAccess() {
    }

    public static StateDefinition<Block, BlockState> create(List<BlockState> states) {
        return new StateDefinition<>(states);
    }
}
