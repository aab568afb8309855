// Stand-in for Minecraft 1.21.1 (not served here): lets Block build its state definition.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinitionAccess {
    private StateDefinitionAccess() {
    }

    public static StateDefinition<Block, BlockState> create(Block block, List<Property<?>> properties, List<BlockState> states) {
        return new StateDefinition<>(block, properties, states);
    }
}
