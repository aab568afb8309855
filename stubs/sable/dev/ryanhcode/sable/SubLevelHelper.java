// Stand-in for the Sable mod (not served here): the helper that answers from each level's sub-levels.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Keeps the sub-levels ("ships") added to each level. A ship's blocks lie in a plot of the same level;
 * its pose carries plot positions into the world, and the inverse pose carries world positions back.
 */
public final class SubLevelHelper {
    private final Map<Level, List<SubLevel>> subLevels = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Adds a ship to the level: the blocks of the plot around plotCenter, posed so that the centre
     * block's centre sits at position, turned by yawDegrees about the vertical axis.
     */
    public SubLevel addSubLevel(Level level, BlockPos plotCenter, Position position, double yawDegrees) {
        Vec3 pivot = Vec3.atCenterOf(plotCenter);
        Pose3d pose = new Pose3d(new Vector3d(position.x(), position.y(), position.z()), new Vector3d(pivot.x, pivot.y, pivot.z), yawDegrees);
        SubLevel subLevel = new SubLevel(new LevelPlot(level, plotCenter), pose);
        this.subLevels(level).add(subLevel);
        return subLevel;
    }

    private List<SubLevel> subLevels(Level level) {
        return this.subLevels.computeIfAbsent(level, ignored -> new CopyOnWriteArrayList<>());
    }

    /** The sub-level whose plot holds the position, or null. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        for (SubLevel subLevel : this.subLevels(level)) {
            if (subLevel.getPlot().contains(pos)) {
                return subLevel;
            }
        }
        return null;
    }

    /** A position in a plot carried into the world through its sub-level's pose; any other position as it is. */
    public Vec3 projectOutOfSubLevel(Level level, Position position) {
        SubLevel subLevel = this.getContaining(level, BlockPos.containing(position));
        if (subLevel == null) {
            return new Vec3(position.x(), position.y(), position.z());
        }
        Vector3d world = subLevel.logicalPose().transformPosition(position.x(), position.y(), position.z());
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Runs the function for the level itself at the position (when includeLevel is set, with a null
     * sub-level), then for every sub-level whose plot holds the position carried back through its
     * pose, with that plot position. Returns the first non-null result.
     */
    public <T> T runIncludingSubLevels(Level level, Position position, boolean includeLevel, Object options, BiFunction<SubLevel, BlockPos, T> function) {
        if (includeLevel) {
            T result = function.apply(null, BlockPos.containing(position));
            if (result != null) {
                return result;
            }
        }
        for (SubLevel subLevel : this.subLevels(level)) {
            Vector3d local = subLevel.logicalPose().inverseTransformPosition(position.x(), position.y(), position.z());
            BlockPos plotPos = BlockPos.containing(local.x, local.y, local.z);
            if (subLevel.getPlot().contains(plotPos)) {
                T result = function.apply(subLevel, plotPos);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /** The sub-levels whose posed blocks' world bounds overlap the box. */
    public List<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> intersecting = new ArrayList<>();
        for (SubLevel subLevel : this.subLevels(level)) {
            LevelPlot.Bounds bounds = subLevel.getPlot().getBoundingBox();
            if (bounds == null) {
                continue;
            }
            double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (int corner = 0; corner < 8; corner++) {
                Vector3d world = subLevel.logicalPose().transformPosition(
                    (corner & 1) == 0 ? bounds.minX() : bounds.maxX() + 1,
                    (corner & 2) == 0 ? bounds.minY() : bounds.maxY() + 1,
                    (corner & 4) == 0 ? bounds.minZ() : bounds.maxZ() + 1);
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], world.get(axis));
                    max[axis] = Math.max(max[axis], world.get(axis));
                }
            }
            if (min[0] <= box.maxX() && max[0] >= box.minX() && min[1] <= box.maxY() && max[1] >= box.minY()
                && min[2] <= box.maxZ() && max[2] >= box.minZ()) {
                intersecting.add(subLevel);
            }
        }
        return intersecting;
    }
}
