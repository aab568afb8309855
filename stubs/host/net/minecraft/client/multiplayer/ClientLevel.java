// Stand-in for Minecraft 1.21.1 (not served here): the client's copy of the level.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return this.getEntities();
    }

    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = this.getBlockEntity(packet.getPos());
        if (blockEntity != null && !packet.getTag().getAllKeys().isEmpty()) {
            // Loads into any block entity at the position, while Minecraft skips the packet when
            // that block entity's type differs from the packet's.
            blockEntity.loadWithComponents(packet.getTag(), this.registryAccess());
        }
    }
}
