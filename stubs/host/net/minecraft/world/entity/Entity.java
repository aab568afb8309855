// Stand-in for Minecraft 1.21.1 (not served here): an entity with a type, a position and a box.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    public double xOld;
    public double yOld;
    public double zOld;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private Component customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves the entity; the previous position becomes the old one that rendering interpolates from. */
    public void moveTo(double x, double y, double z, float yRot) {
        // The game's moveTo instead sets the old position to the new one, so a teleport is not
        // interpolated.
        this.xOld = this.x;
        this.yOld = this.y;
        this.zOld = this.z;
        this.setPos(x, y, z);
        this.yRot = yRot;
    }

    public float getYRot() {
        return this.yRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(this.yRot);
    }

    /**
     * Built from the type's size on each call, where the game caches the box and updates it as the
     * entity moves.
     */
    public AABB getBoundingBox() {
        double halfWidth = this.type.getWidth() / 2.0D;
        return new AABB(this.x - halfWidth, this.y, this.z - halfWidth, this.x + halfWidth, this.y + this.type.getHeight(), this.z + halfWidth);
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public void discard() {
        this.removed = true;
        this.level.removeEntity(this);
    }

    public Component getName() {
        return this.customName != null ? this.customName : Component.translatable(this.type.getDescriptionId());
    }

    public Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

}
