/*
 * Defines the holo map block. It keeps a horizontal facing in its block state and sets it at
 * placement to face back toward the placer. It creates a ValvoLinBlockEntity for each placed
 * block, and an empty-handed use opens that block entity's settings screen on the client only.
 */
package dev.valvolin;

import dev.valvolin.client.ValvoLinClient;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The holo map block: faces the player who placed it and opens its settings screen when used.
 */
public class ValvoLinBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ValvoLinBlock(Properties properties) {
        super(properties);
        // The default state can only set FACING because createBlockStateDefinition has already
        // added it to the state definition built by the superclass.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the placer's horizontal direction. A player looking north gets a
        // block facing south, toward the player, as the settings test asserts.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ValvoLinBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Opens the screen only on the client side, and only when the block entity at pos is a
        // ValvoLinBlockEntity. The server side just returns a result.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof ValvoLinBlockEntity blockEntity) {
            ValvoLinClient.openScreen(blockEntity);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the use counts as
        // handled on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
