// Stand-in for Minecraft 1.21.1 (not served here): entity types with their sizes.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /**
     * Each type builds a plain Entity or LivingEntity rather than the game's own class for it.
     */
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand", Entity::new, 0.5F, 1.975F);
    public static final EntityType<Entity> CHICKEN = register("chicken", LivingEntity::new, 0.4F, 0.7F);
    public static final EntityType<Entity> COW = register("cow", LivingEntity::new, 0.9F, 1.4F);
    public static final EntityType<Entity> ITEM = register("item", Entity::new, 0.25F, 0.25F);
    public static final EntityType<Entity> PIG = register("pig", LivingEntity::new, 0.9F, 0.9F);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);
    public static final EntityType<Entity> SHEEP = register("sheep", LivingEntity::new, 0.9F, 1.3F);
    public static final EntityType<Entity> ZOMBIE = register("zombie", LivingEntity::new, 0.6F, 1.95F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    private EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), new EntityType<>(factory, width, height));
    }

    public T create(Level level) {
        // Only player has no factory; this throws, where the game's create returns null for such
        // types.
        if (this.factory == null) {
            throw new UnsupportedOperationException("Entities of type " + this + " are not created from their type");
        }
        return this.factory.create(this, level);
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
