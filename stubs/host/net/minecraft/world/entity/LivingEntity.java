// Stand-in for Minecraft 1.21.1 (not served here): a living entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
