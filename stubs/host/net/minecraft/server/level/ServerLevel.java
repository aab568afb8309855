// Stand-in for Minecraft 1.21.1 (not served here): the server's level. Blocks and entities set here
// appear on the linked client level; block entity data reaches it only through sendBlockUpdated.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Copies block changes, game time and entities straight onto the linked client level in place of
 * the network, once linkClient is called.
 */
public class ServerLevel extends Level {
    private ClientLevel client;

    public ServerLevel() {
        super(false);
    }

    public void linkClient(ClientLevel client) {
        this.client = client;
    }

    @Override
    public void setGameTime(long gameTime) {
        super.setGameTime(gameTime);
        if (this.client != null) {
            this.client.setGameTime(gameTime);
        }
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Set whatever the flags; in the game a change without flag 2 does not reach the client.
        if (this.client != null) {
            this.client.setBlock(pos, newState, flags);
        }
        if ((flags & 2) != 0) {
            this.sendBlockUpdated(pos, oldState, newState, flags);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (this.client == null) {
            return;
        }
        this.client.setBlock(pos, newState, flags);
        BlockEntity blockEntity = this.getBlockEntity(pos);
        if (blockEntity != null) {
            Packet<?> packet = blockEntity.getUpdatePacket();
            if (packet instanceof ClientboundBlockEntityDataPacket data) {
                this.client.handleBlockEntityData(data);
            }
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (this.client != null && !(entity instanceof ServerPlayer)) {
            // Client copies keep only UUID, name, position and rotation.
            Entity copy = entity.getType().create(this.client);
            copy.setUUID(entity.getUUID());
            copy.setCustomName(entity.getCustomName());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot());
            this.client.addFreshEntity(copy);
        }
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (this.client != null) {
            Entity copy = this.client.getEntity(entity.getUUID());
            if (copy != null) {
                copy.discard();
            }
        }
    }

    /** Copies each entity's position to its client copy, as the entity tracker does every tick. */
    public void syncEntities() {
        if (this.client == null) {
            return;
        }
        for (Entity entity : this.getEntities()) {
            Entity copy = this.client.getEntity(entity.getUUID());
            if (copy != null && !(entity instanceof ServerPlayer)) {
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot());
            }
        }
    }
}
