// Stand-in for Minecraft 1.21.1 (not served here): a world of blocks, block entities and entities,
// with a column sky light, redstone signal from signal sources and the build height -64..320.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockAndTintGetter {
    public final boolean isClientSide;
    private final Map<Long, NavigableMap<Integer, BlockState>> columns = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long gameTime;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return this.isClientSide;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < this.getMinBuildHeight() || pos.getY() >= this.getMaxBuildHeight();
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        NavigableMap<Integer, BlockState> column = this.columns.get(columnKey(pos.getX(), pos.getZ()));
        BlockState state = column == null ? null : column.get(pos.getY());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(this.blockEntities.values());
    }

    /**
     * The flags go only to blockChanged, which is empty here; Minecraft uses them for neighbour
     * updates and client sync.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        if (this.isOutsideBuildHeight(key)) {
            return false;
        }
        BlockState old = this.getBlockState(key);
        if (old == state) {
            return false;
        }
        NavigableMap<Integer, BlockState> column = this.columns.computeIfAbsent(columnKey(key.getX(), key.getZ()), ignored -> new ConcurrentSkipListMap<>());
        if (state.isAir()) {
            column.remove(key.getY());
        } else {
            column.put(key.getY(), state);
        }

        BlockEntity existing = this.blockEntities.get(key);
        if (existing != null && old.getBlock() != state.getBlock()) {
            this.blockEntities.remove(key);
            existing.setRemoved();
            existing = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (existing == null) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) {
                    created.setLevel(this);
                    this.blockEntities.put(key, created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        this.blockChanged(key, old, state, flags);
        return true;
    }

    protected void blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Any neighbour that is a signal source counts, whatever its strength or side; Minecraft reads
     * the actual signal each neighbour gives.
     */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (this.getBlockState(pos.relative(direction)).isSignalSource()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any block stored above blocks the sky here, even glass, while Minecraft's check rests on
     * full sky light.
     */
    public boolean canSeeSky(BlockPos pos) {
        NavigableMap<Integer, BlockState> column = this.columns.get(columnKey(pos.getX(), pos.getZ()));
        return column == null || column.tailMap(pos.getY(), false).isEmpty();
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Block light is only the emission of the block at pos itself, with no spread from nearby
        // sources as in Minecraft.
        if (layer == LightLayer.BLOCK) {
            return this.getBlockState(pos).getLightEmission();
        }
        if (this.getBlockState(pos).getLightBlock(this, pos) >= 15) {
            return 0;
        }
        NavigableMap<Integer, BlockState> column = this.columns.get(columnKey(pos.getX(), pos.getZ()));
        int light = 15;
        if (column != null) {
            BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
            for (Map.Entry<Integer, BlockState> entry : column.tailMap(pos.getY(), false).entrySet()) {
                light -= entry.getValue().getLightBlock(this, above.set(pos.getX(), entry.getKey(), pos.getZ()));
                if (light <= 0) {
                    return 0;
                }
            }
        }
        return light;
    }

    /**
     * Always accepted here, even if the entity is already in the list, with none of Minecraft's
     * spawn checks.
     */
    public boolean addFreshEntity(Entity entity) {
        this.entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        this.entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return this.entities;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : this.entities) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }
}
