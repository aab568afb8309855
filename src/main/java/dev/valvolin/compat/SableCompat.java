/*
 * Bridges the holo-map scanner to an optional sub-level library that is reached only through
 * reflection. Static fields resolve the helper object and its methods once, at class load, and
 * each entry point checks the handles it needs; if any is missing it falls back to plain level
 * reads or does nothing. Positions move between a sub-level's plot-local coordinates and world
 * coordinates in one of two ways: the helper's projection method or a pose transform. Mesh paths
 * first collect candidate sub-levels by sampling the mesh's world box, then walk them and emit
 * oriented boxes or textured blocks, sharing a budget of 50,000 entries. Failures are swallowed
 * throughout, so the failure outcome is a partial mesh or a vanilla result.
 */
package dev.valvolin.compat;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.client.mesh.ValvoLinMesh;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Optional Sable bridge. All Sable access goes through reflection, so every entry point falls back
 * to vanilla behaviour when Sable or one of its methods is not available.
 */
public final class SableCompat {
    /**
     * Resolved once, at class load, and null when the class or its public static HELPER field
     * cannot be read. It must be declared first, because the helper-method lookups below read it
     * during static initialisation and return null while it is null.
     */
    private static final Object HELPER = findHelper();
    private static final Method GET_CONTAINING_LEVEL_POS = findGetContainingMethod();
    /**
     * Fallback pose accessor, used by renderPose when a sub-level's runtime class has no public
     * renderPose method or that call fails.
     */
    private static final Method LOGICAL_POSE = findSubLevelMethod("logicalPose");
    /**
     * Takes three doubles. Its result is read through readVector, so any return type with numeric
     * x(), y() and z() accessors works.
     */
    private static final Method TRANSFORM_POSITION = findPoseMethod("transformPosition", double.class, double.class, double.class);
    private static final Method GET_PLOT = findSubLevelMethod("getPlot");
    private static final Method GET_CENTER_BLOCK = findLevelPlotMethod("getCenterBlock");
    private static final Method GET_EMBEDDED_LEVEL_ACCESSOR = findLevelPlotMethod("getEmbeddedLevelAccessor");
    private static final Method GET_BOUNDING_BOX = findLevelPlotMethod("getBoundingBox");
    /**
     * Preferred local-to-world mapping. Callers keep the local position whenever its result is not
     * a Vec3.
     */
    private static final Method PROJECT_OUT_OF_SUBLEVEL = findMethod("projectOutOfSubLevel", Level.class, Position.class);
    /**
     * Matched by shape rather than by exact signature. Callers always pass true and a null fourth
     * argument.
     */
    private static final Method RUN_INCLUDING_SUBLEVELS = findRunIncludingSubLevelsMethod();
    private static final Method GET_ALL_INTERSECTING = findGetAllIntersectingMethod();
    /**
     * Concrete box class that createBoundingBox instantiates. It is distinct from the interface
     * type used to look up GET_ALL_INTERSECTING.
     */
    private static final Class<?> BOUNDING_BOX = findClass("dev.ryanhcode.sable.companion.math.BoundingBox3d");
    /**
     * Ceiling on the oriented boxes plus oriented textured blocks that sub-levels may add to one
     * mesh. For example, with 49,990 entries already in the mesh, the budget-aware paths allow
     * only 10 more.
     */
    private static final int MAX_ORIENTED_SUBLEVEL_BLOCKS = 50_000;
    /**
     * The scan loops call Thread.yield every 1024 cells, so long plot walks give other threads a
     * chance to run.
     */
    private static final int SUBLEVEL_SCAN_YIELD_INTERVAL = 1024;

    private SableCompat() {
    }

    /**
     * Reports whether pos lies in a sub-level by checking whether the containing lookup returns
     * non-null. Missing handles or a reflective failure read as false.
     */
    public static boolean isInsideSubLevel(Level level, BlockPos pos) {
        if (HELPER == null || GET_CONTAINING_LEVEL_POS == null) return false;
        try {
            return GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(pos)) != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static Vec3 projectedPosition(BlockEntity blockEntity) {
        return projectedBlockCenter(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    public static Vec3 projectedBlockCenter(Level level, BlockPos pos) {
        return projectedPosition(level, Vec3.atCenterOf(pos));
    }

    /**
     * Maps a sub-level-local position to world space in two tiers. The first is the helper's
     * projection, if it yields a Vec3; the second is the pose transform of the containing
     * sub-level. Any gap or failure returns the input unchanged, so points outside sub-levels pass
     * through as they are.
     */
    public static Vec3 projectedPosition(Level level, Vec3 localPosition) {
        if (level == null) return localPosition;
        if (HELPER != null && PROJECT_OUT_OF_SUBLEVEL != null) {
            try {
                Object projected = PROJECT_OUT_OF_SUBLEVEL.invoke(HELPER, level, localPosition);
                if (projected instanceof Vec3 vec) return vec;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (HELPER == null || GET_CONTAINING_LEVEL_POS == null || LOGICAL_POSE == null || TRANSFORM_POSITION == null) {
            return localPosition;
        }
        try {
            // The containing lookup takes a block, so the point is floored first; for example,
            // (3.5, 64.2, -0.5) becomes block (3, 64, -1).
            BlockPos sourceBlock = BlockPos.containing(localPosition);
            Object subLevel = GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(sourceBlock));
            if (subLevel == null) return localPosition;

            // The render pose is preferred, with the logical pose as the fallback.
            Object pose = renderPose(subLevel);
            Object projected = TRANSFORM_POSITION.invoke(pose, localPosition.x, localPosition.y, localPosition.z);
            // A null transform result falls back to the local position.
            return readVector(projected, localPosition);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return localPosition;
        }
    }

    /**
     * Keeps the origin in real-world coordinates but reads each position through the
     * sub-level-aware lookup, so blocks from sub-levels show through at those positions.
     */
    public static ScanContext realWorldScanContext(Level level, BlockPos origin) {
        return new ScanContext(level, origin, pos -> getBlockStateIncludingSubLevels(level, pos));
    }

    /**
     * Asks the helper to run a callback at the block centre across the level and any sub-levels
     * there, and uses the call's result only if it is a BlockState. A null result, missing handles
     * or any failure fall back to the plain level state.
     */
    public static BlockState getBlockStateIncludingSubLevels(Level level, BlockPos pos) {
        if (HELPER == null || RUN_INCLUDING_SUBLEVELS == null) return level.getBlockState(pos);
        try {
            Vec3 center = Vec3.atCenterOf(pos);
            BiFunction<Object, BlockPos, BlockState> function = (subLevel, subPos) -> {
                // The callback treats a null sub-level as the main level and reads that level
                // directly; otherwise it reads the sub-level's plot.
                BlockState state = subLevel == null ? level.getBlockState(subPos) : getSubLevelBlockState(level, subLevel, subPos);
                // Air maps to null, so only a solid state can come back as a BlockState; an
                // all-air outcome reaches the plain read below.
                return state.isAir() ? null : state;
            };
            Object result = RUN_INCLUDING_SUBLEVELS.invoke(HELPER, level, center, true, null, function);
            if (result instanceof BlockState state) return state;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return level.getBlockState(pos);
    }

    public static void addSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip) {
        addSubLevelBoxes(level, mesh, shouldSkip, ValvoLinBlockEntity.SamplingFix.AUTO);
    }

    public static void addSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix) {
        addSubLevelBoxes(level, mesh, shouldSkip, samplingFix, null);
    }

    /**
     * Resolves the sub-level that holds sourceCenter, so that sub-level's blocks are left out. A
     * failed lookup leaves excluded null, and then nothing is excluded.
     */
    public static void addSubLevelBoxesExceptContaining(Level level, ValvoLinMesh mesh, BlockPos sourceCenter, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix) {
        Object excluded = null;
        if (HELPER != null && GET_CONTAINING_LEVEL_POS != null) {
            try {
                excluded = GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(sourceCenter));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        addSubLevelBoxes(level, mesh, shouldSkip, samplingFix, excluded);
    }

    /**
     * Collects sub-levels the same way as addSubLevelBoxes, but every plot walk maps corners
     * through the helper's projection rather than a pose. No sampled fallback tier follows when
     * nothing is emitted.
     */
    public static void addProjectedIntersectingSubLevelBoxesExceptContaining(Level level, ValvoLinMesh mesh, BlockPos sourceCenter, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix) {
        if (HELPER == null || PROJECT_OUT_OF_SUBLEVEL == null || GET_PLOT == null || GET_CENTER_BLOCK == null || GET_EMBEDDED_LEVEL_ACCESSOR == null) return;

        Object excludedSubLevel = null;
        if (GET_CONTAINING_LEVEL_POS != null) {
            try {
                excludedSubLevel = GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(sourceCenter));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            double minX = mesh.minX();
            double minY = mesh.minY();
            double minZ = mesh.minZ();
            // World-space scan box. For example, minX 100 with width 64 and cellSize 2 gives maxX
            // 228.
            double maxX = minX + mesh.width() * mesh.cellSize();
            double maxY = minY + mesh.height() * mesh.cellSize();
            double maxZ = minZ + mesh.depth() * mesh.cellSize();

            // Insertion order fixes the walk order, so sub-levels found by the densest sampling
            // pass are drawn first when the budget runs out.
            Set<Object> subLevels = new LinkedHashSet<>();
            // Keyed by identity, because sub-level objects are compared by reference everywhere in
            // this class.
            Map<Object, Set<BlockPos>> sampledPositions = new IdentityHashMap<>();
            collectProjectedSubLevelSamples(level, mesh, subLevels, sampledPositions, minX, minY, minZ, maxX, maxY, maxZ);
            addBoxIntersectingSubLevels(level, subLevels, minX, minY, minZ, maxX, maxY, maxZ);
            addProbedSubLevels(level, mesh, subLevels, sampledPositions, minX, minY, minZ, maxX, maxY, maxZ);
            if (excludedSubLevel != null) {
                Object excluded = excludedSubLevel;
                // Exclusion runs after all three collection passes, because any of them may have
                // added the excluded sub-level.
                subLevels.removeIf(subLevel -> subLevel == excluded);
            }

            int emitted = 0;
            // The budget is shared with whatever the mesh already holds and is clamped at zero. A
            // full mesh therefore makes the first per-sub-level call return 0, and the loop then
            // stops.
            int maxOrientedBlocks = Math.max(0, MAX_ORIENTED_SUBLEVEL_BLOCKS - mesh.orientedBoxes().size() - mesh.orientedTexturedBlocks().size());
            for (Object subLevel : subLevels) {
                // Each call receives only the remaining budget, so the running total never exceeds
                // maxOrientedBlocks.
                emitted += addProjectedSubLevelBoxes(level, mesh, shouldSkip, fix, subLevel, maxOrientedBlocks - emitted, minX, minY, minZ, maxX, maxY, maxZ);
                if (emitted >= maxOrientedBlocks) return;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Emits in three tiers. First, each collected sub-level's whole plot is walked through its
     * pose. If that emits nothing, only the positions sampled during collection are drawn. If that
     * also emits nothing, the mesh box is rescanned and each hit is projected out. The budget here
     * starts at the full 50,000.
     */
    private static void addSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix, Object excluded) {
        if (HELPER == null || RUN_INCLUDING_SUBLEVELS == null || PROJECT_OUT_OF_SUBLEVEL == null || GET_PLOT == null || GET_CENTER_BLOCK == null || GET_EMBEDDED_LEVEL_ACCESSOR == null) return;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            double minX = mesh.minX();
            double minY = mesh.minY();
            double minZ = mesh.minZ();
            double maxX = minX + mesh.width() * mesh.cellSize();
            double maxY = minY + mesh.height() * mesh.cellSize();
            double maxZ = minZ + mesh.depth() * mesh.cellSize();

            Set<Object> subLevels = new LinkedHashSet<>();
            Map<Object, Set<BlockPos>> sampledPositions = new IdentityHashMap<>();
            collectProjectedSubLevelSamples(level, mesh, subLevels, sampledPositions, minX, minY, minZ, maxX, maxY, maxZ);
            addBoxIntersectingSubLevels(level, subLevels, minX, minY, minZ, maxX, maxY, maxZ);
            addProbedSubLevels(level, mesh, subLevels, sampledPositions, minX, minY, minZ, maxX, maxY, maxZ);
            if (excluded != null) {
                subLevels.removeIf(subLevel -> subLevel == excluded);
                // Its sampled positions are dropped too, so the second tier cannot draw it either.
                sampledPositions.remove(excluded);
            }
            int emitted = 0;
            for (Object subLevel : subLevels) {
                emitted += addSubLevelBoxes(level, mesh, shouldSkip, fix, subLevel, MAX_ORIENTED_SUBLEVEL_BLOCKS - emitted, minX, minY, minZ, maxX, maxY, maxZ);
                if (emitted >= MAX_ORIENTED_SUBLEVEL_BLOCKS) return;
            }
            // Reached only when no plot walk emitted anything, for instance because bounds were
            // unavailable or every cell was skipped.
            if (emitted == 0) {
                for (Map.Entry<Object, Set<BlockPos>> entry : sampledPositions.entrySet()) {
                    emitted += addSampledSubLevelBoxes(level, mesh, shouldSkip, fix, entry.getKey(), entry.getValue(), MAX_ORIENTED_SUBLEVEL_BLOCKS - emitted, minX, minY, minZ, maxX, maxY, maxZ);
                    if (emitted >= MAX_ORIENTED_SUBLEVEL_BLOCKS) return;
                }
            }
            if (emitted == 0) {
                // Last resort, which depends only on the helper's callback and projection, not on
                // plot bounds or poses.
                addProjectedSampledSubLevelBoxes(level, mesh, shouldSkip, fix, minX, minY, minZ, maxX, maxY, maxZ);
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void addContainingSubLevelBoxes(Level level, ValvoLinMesh mesh, BlockPos sourceCenter, int sourceSize, int resolution, Predicate<BlockState> shouldSkip) {
        addContainingSubLevelBoxes(level, mesh, sourceCenter, sourceSize, resolution, shouldSkip, ValvoLinBlockEntity.SamplingFix.AUTO);
    }

    /**
     * Draws only the sub-level that holds sourceCenter. It scans a cube of side sourceSize around
     * that point in the sub-level's own coordinates and projects each kept cell into world space.
     */
    public static void addContainingSubLevelBoxes(Level level, ValvoLinMesh mesh, BlockPos sourceCenter, int sourceSize, int resolution, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix) {
        if (HELPER == null || GET_CONTAINING_LEVEL_POS == null || PROJECT_OUT_OF_SUBLEVEL == null || GET_PLOT == null || GET_CENTER_BLOCK == null || GET_EMBEDDED_LEVEL_ACCESSOR == null) return;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            Object subLevel = GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(sourceCenter));
            if (subLevel == null) return;

            // Integer half size. sourceSize 65 gives radius 32, so x runs from centre-32 to
            // centre+32 inclusive; an even size of 64 also gives 32.
            int radius = sourceSize / 2;
            // Uses the coarser of about a tenth of the resolution and the cell size. For example,
            // resolution 25 gives ceil(2.5) = 3, and with cellSize 2 the step stays 3.
            int step = subLevelStep(mesh, fix, Math.max(1, (int) Math.ceil(resolution / 10.0)));
            int emitted = 0;
            int maxOrientedBlocks = Math.max(0, MAX_ORIENTED_SUBLEVEL_BLOCKS - mesh.orientedBoxes().size() - mesh.orientedTexturedBlocks().size());
            // Nothing is scanned when the mesh already holds the whole budget.
            if (maxOrientedBlocks <= 0) return;

            double minX = mesh.minX();
            double minY = mesh.minY();
            double minZ = mesh.minZ();
            double maxX = minX + mesh.width() * mesh.cellSize();
            double maxY = minY + mesh.height() * mesh.cellSize();
            double maxZ = minZ + mesh.depth() * mesh.cellSize();

            int scanned = 0;
            for (int x = sourceCenter.getX() - radius; x <= sourceCenter.getX() + radius; x += step) {
                for (int y = sourceCenter.getY() - radius; y <= sourceCenter.getY() + radius; y += step) {
                    for (int z = sourceCenter.getZ() - radius; z <= sourceCenter.getZ() + radius; z += step) {
                        scanned++;
                        if (scanned % SUBLEVEL_SCAN_YIELD_INTERVAL == 0) {
                            Thread.yield();
                        }
                        BlockPos localPos = BlockPos.containing(x, y, z);
                        // When the corner block is skipped, sampling may return another block
                        // inside the step cube. That block's own position then drives the geometry
                        // below.
                        SampledBlock sampled = sampleSubLevelCell(level, subLevel, localPos, step, shouldSkip, fix);
                        BlockState state = sampled.state();
                        if (shouldSkip.test(state)) continue;

                        // Colour mode emits one oriented box per shape part, each counted against
                        // the budget; texture mode emits one cube per sampled cell.
                        if (!mesh.textureRender()) {
                            // The map colour is read with a null level and the zero position
                            // rather than the block's real location.
                            int color = state.getMapColor(null, BlockPos.ZERO).col;
                            for (float[] vertices : projectedShapeVertices(level, mesh, state, sampled.pos(), step)) {
                                // Parts whose projected corners fall wholly outside the scan box
                                // are dropped before they use any budget.
                                if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) {
                                    continue;
                                }
                                mesh.addOrientedBox(vertices, color);
                                emitted++;
                                if (emitted >= maxOrientedBlocks) return;
                            }
                            if (emitted >= maxOrientedBlocks) return;
                        } else {
                            float[] vertices = projectedCubeVertices(level, mesh, sampled.pos(), step);
                            // A null array means projection failed for some corner, so the cell is
                            // skipped.
                            if (vertices != null && intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) {
                                mesh.addOrientedTexturedBlock(vertices, state, sampled.pos());
                                emitted++;
                                if (emitted >= maxOrientedBlocks) return;
                            }
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Adds every sub-level that the helper reports as intersecting the mesh's world box. It does
     * nothing when the query or box class is missing, or when no box constructor fits.
     */
    private static void addBoxIntersectingSubLevels(Level level, Set<Object> subLevels, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (GET_ALL_INTERSECTING == null || BOUNDING_BOX == null) return;
        try {
            Object scanBox = createBoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            if (scanBox == null) return;
            Object intersecting = GET_ALL_INTERSECTING.invoke(HELPER, level, scanBox);
            // Only an Iterable result is read, and null entries are ignored.
            if (intersecting instanceof Iterable<?> iterable) {
                for (Object subLevel : iterable) {
                    if (subLevel != null) subLevels.add(subLevel);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Second, coarser probe of the same box, spaced at twice the cell size and never closer than 2
     * blocks. For example, cellSize 0.5 gives ceil(1.0) = 1, raised to 2, while cellSize 3 gives
     * 6. Each sub-level hit is recorded with the local position the helper reported for it.
     */
    private static void addProbedSubLevels(Level level, ValvoLinMesh mesh, Set<Object> subLevels, Map<Object, Set<BlockPos>> sampledPositions, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (RUN_INCLUDING_SUBLEVELS == null) return;

        int step = Math.max(2, (int) Math.ceil(mesh.cellSize() * 2.0F));
        try {
            // The collector only records hits and returns null, so the helper's own result is
            // ignored, and a null sub-level is skipped.
            BiFunction<Object, BlockPos, Object> collector = (subLevel, pos) -> {
                if (subLevel != null) {
                    subLevels.add(subLevel);
                    // Stored via immutable(), so a set entry cannot change if the callback was
                    // handed a mutable position.
                    sampledPositions.computeIfAbsent(subLevel, ignored -> new HashSet<>()).add(pos.immutable());
                }
                return null;
            };

            // The int counter is compared against the double bound, so samples include the max
            // edge when it lands on the grid. For example, minX 10.4, maxX 20 and step 4 sample
            // 10, 14 and 18.
            for (int x = (int) Math.floor(minX); x <= maxX; x += step) {
                for (int y = (int) Math.floor(minY); y <= maxY; y += step) {
                    for (int z = (int) Math.floor(minZ); z <= maxZ; z += step) {
                        // Samples the centre of the block that holds each grid point.
                        Vec3 center = Vec3.atCenterOf(BlockPos.containing(x, y, z));
                        RUN_INCLUDING_SUBLEVELS.invoke(HELPER, level, center, true, null, collector);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void collectProjectedSubLevelSamples(Level level, ValvoLinMesh mesh, Set<Object> subLevels, Map<Object, Set<BlockPos>> sampledPositions, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (RUN_INCLUDING_SUBLEVELS == null) return;

        // Densest collection pass, one sample per cell size rounded up, never below 1; for
        // example, cellSize 0.25 still gives 1.
        int step = Math.max(1, (int) Math.ceil(mesh.cellSize()));
        try {
            BiFunction<Object, BlockPos, Object> collector = (subLevel, pos) -> {
                if (subLevel != null) {
                    subLevels.add(subLevel);
                    sampledPositions.computeIfAbsent(subLevel, ignored -> new HashSet<>()).add(pos.immutable());
                }
                return null;
            };

            for (int x = (int) Math.floor(minX); x <= maxX; x += step) {
                for (int y = (int) Math.floor(minY); y <= maxY; y += step) {
                    for (int z = (int) Math.floor(minZ); z <= maxZ; z += step) {
                        Vec3 center = Vec3.atCenterOf(BlockPos.containing(x, y, z));
                        RUN_INCLUDING_SUBLEVELS.invoke(HELPER, level, center, true, null, collector);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Scans the mesh box in world space and lets the helper's callback supply each sub-level and
     * local position found there. Each hit is then sampled, projected and emitted as colour boxes
     * only, even when the mesh renders textures. Returns the number emitted.
     */
    private static int addProjectedSampledSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (RUN_INCLUDING_SUBLEVELS == null || PROJECT_OUT_OF_SUBLEVEL == null) return 0;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        int emitted = 0;
        int maxOrientedBlocks = Math.max(0, MAX_ORIENTED_SUBLEVEL_BLOCKS - mesh.orientedBoxes().size() - mesh.orientedTexturedBlocks().size());
        if (maxOrientedBlocks <= 0) return 0;

        int step = subLevelStep(mesh, fix, 1);
        try {
            for (int x = (int) Math.floor(minX); x <= maxX; x += step) {
                for (int y = (int) Math.floor(minY); y <= maxY; y += step) {
                    for (int z = (int) Math.floor(minZ); z <= maxZ; z += step) {
                        // The lambda cannot assign the local emitted, so a one-element array
                        // carries the count in and out. It is rebuilt for each sample from the
                        // running total.
                        final int[] emittedRef = new int[]{emitted};
                        BiFunction<Object, BlockPos, Object> collector = (subLevel, pos) -> {
                            // Once the budget is reached, later callbacks within the same helper
                            // call return without doing any work.
                            if (subLevel == null || emittedRef[0] >= maxOrientedBlocks) return null;
                            SampledBlock sampled = sampleSubLevelCell(level, subLevel, pos, step, shouldSkip, fix);
                            BlockState state = sampled.state();
                            if (shouldSkip.test(state)) return null;

                            int color = state.getMapColor(null, BlockPos.ZERO).col;
                            for (float[] vertices : projectedShapeVertices(level, mesh, state, sampled.pos(), step)) {
                                if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) {
                                    continue;
                                }
                                mesh.addOrientedBox(vertices, color);
                                emittedRef[0]++;
                                if (emittedRef[0] >= maxOrientedBlocks) return null;
                            }
                            return null;
                        };

                        Vec3 center = Vec3.atCenterOf(BlockPos.containing(x, y, z));
                        RUN_INCLUDING_SUBLEVELS.invoke(HELPER, level, center, true, null, collector);
                        // Copies the callback's count back before the next sample creates a fresh
                        // holder.
                        emitted = emittedRef[0];
                        if (emitted >= maxOrientedBlocks) return emitted;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return emitted;
    }

    /**
     * Chooses how a scan reads blocks. Outside a sub-level, or when a needed handle is missing, it
     * reads the level directly. Inside one, it reads through the plot's embedded accessor, with
     * the origin made relative to the plot centre.
     */
    public static ScanContext scanContext(Level level, BlockPos sourcePos) {
        if (HELPER == null || GET_CONTAINING_LEVEL_POS == null || GET_PLOT == null || GET_CENTER_BLOCK == null || GET_EMBEDDED_LEVEL_ACCESSOR == null) {
            return ScanContext.vanilla(level, sourcePos);
        }

        try {
            Object subLevel = GET_CONTAINING_LEVEL_POS.invoke(HELPER, level, containingArgument(sourcePos));
            if (subLevel == null) return ScanContext.vanilla(level, sourcePos);

            Object plot = GET_PLOT.invoke(subLevel);
            BlockPos center = (BlockPos) GET_CENTER_BLOCK.invoke(plot);
            Object embeddedLevelAccessor = GET_EMBEDDED_LEVEL_ACCESSOR.invoke(plot);
            // Looked up once and reused by every read of the returned reader. If it is missing,
            // the exception sends the whole context to the vanilla fallback.
            Method getBlockState = embeddedLevelAccessor.getClass().getMethod("getBlockState", BlockPos.class);
            // Plot-centred origin. For example, sourcePos (1005, 70, 2000) with centre (1000, 64,
            // 2000) gives (5, 6, 0).
            BlockPos localOrigin = sourcePos.subtract(center);

            return new ScanContext(level, localOrigin, pos -> {
                try {
                    return (BlockState) getBlockState.invoke(embeddedLevelAccessor, pos);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A failed single read shifts the position back by the centre and reads the
                    // main level instead.
                    return level.getBlockState(pos.offset(center));
                }
            });
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return ScanContext.vanilla(level, sourcePos);
        }
    }

    /**
     * Reads the public static HELPER field. A missing class or field yields null, which disables
     * every helper-based path.
     */
    private static Object findHelper() {
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
            Field helper = sable.getField("HELPER");
            return helper.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Exact public-signature lookup on the helper's runtime class; it returns null rather than
     * throwing.
     */
    private static Method findMethod(String name, Class<?>... parameterTypes) {
        if (HELPER == null) return null;
        try {
            return HELPER.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Tries the BlockPos, Vec3i and Position overloads in that order and keeps the first one
     * found.
     */
    private static Method findGetContainingMethod() {
        Method method = findMethod("getContaining", Level.class, BlockPos.class);
        if (method != null) return method;
        method = findMethod("getContaining", Level.class, Vec3i.class);
        if (method != null) return method;
        return findMethod("getContaining", Level.class, Position.class);
    }

    /**
     * The argument for the containing lookup: the block position itself, or the block's centre
     * when only the Position overload was found, since a BlockPos is not a Position.
     */
    private static Object containingArgument(BlockPos pos) {
        return GET_CONTAINING_LEVEL_POS.getParameterTypes()[1] == Position.class ? Vec3.atCenterOf(pos) : pos;
    }

    private static Method findSubLevelMethod(String name) {
        try {
            Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            return subLevel.getMethod(name);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method findLevelPlotMethod(String name) {
        try {
            Class<?> levelPlot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
            return levelPlot.getMethod(name);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Scans public methods by name and parameter count, because the exact parameter types are not
     * fixed here. The first match that getMethods returns is used, and the fourth parameter's type
     * is not checked.
     */
    private static Method findRunIncludingSubLevelsMethod() {
        if (HELPER == null) return null;
        for (Method method : HELPER.getClass().getMethods()) {
            if (!method.getName().equals("runIncludingSubLevels") || method.getParameterCount() != 5) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params[0] == Level.class && Position.class.isAssignableFrom(params[1]) && params[2] == boolean.class && BiFunction.class.isAssignableFrom(params[4])) {
                return method;
            }
        }
        return null;
    }

    /**
     * The parameter is the interface form of the box, whereas createBoundingBox builds the
     * concrete class.
     */
    private static Method findGetAllIntersectingMethod() {
        if (HELPER == null) return null;
        try {
            Class<?> boundingBox = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
            return HELPER.getClass().getMethod("getAllIntersecting", Level.class, boundingBox);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Tries each public constructor against four shapes: six numbers, two vectors, two block
     * positions, or one block position at the box centre. A constructor that rejects its arguments
     * is skipped, and null means none fitted.
     */
    private static Object createBoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (Constructor<?> constructor : BOUNDING_BOX.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            try {
                if (params.length == 6 && allNumbers(params)) {
                    // The arguments are boxed Doubles, and reflection cannot narrow them. A float
                    // or int constructor therefore throws IllegalArgumentException, and the loop
                    // moves on to the next constructor.
                    return constructor.newInstance(minX, minY, minZ, maxX, maxY, maxZ);
                }
                if (params.length == 2 && params[0].isAssignableFrom(Vector3d.class) && params[1].isAssignableFrom(Vector3d.class)) {
                    return constructor.newInstance(new Vector3d(minX, minY, minZ), new Vector3d(maxX, maxY, maxZ));
                }
                if (params.length == 2 && params[0].isAssignableFrom(BlockPos.class) && params[1].isAssignableFrom(BlockPos.class)) {
                    return constructor.newInstance(BlockPos.containing(minX, minY, minZ), BlockPos.containing(maxX, maxY, maxZ));
                }
                if (params.length == 1 && params[0].isAssignableFrom(BlockPos.class)) {
                    // Only the centre survives in this shape; for example, min (0, 0, 0) and max
                    // (10, 4, 6) give block (5, 2, 3).
                    return constructor.newInstance(BlockPos.containing((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D));
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Accepts double, float and int, boxed or primitive.
     */
    private static boolean allNumbers(Class<?>[] params) {
        for (Class<?> param : params) {
            if (param != double.class && param != Double.class && param != float.class && param != Float.class && param != int.class && param != Integer.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks one sub-level's plot bounds in plot-local coordinates at the mesh step, placing each
     * kept cell in world space. Returns how many entries it emitted, or 0 after any failure;
     * entries added before a failure stay in the mesh.
     */
    private static int addSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix, Object subLevel, int maxOrientedBlocks, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxOrientedBlocks <= 0) return 0;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            Object plot = GET_PLOT.invoke(subLevel);
            BlockPos center = (BlockPos) GET_CENTER_BLOCK.invoke(plot);
            Object bounds = GET_BOUNDING_BOX.invoke(plot);
            // A plot without bounds contributes nothing.
            if (bounds == null) return 0;
            Object embeddedLevelAccessor = GET_EMBEDDED_LEVEL_ACCESSOR.invoke(plot);
            // Bail out early when the accessor cannot read block states.
            embeddedLevelAccessor.getClass().getMethod("getBlockState", BlockPos.class);

            Object pose = renderPose(subLevel);
            // Bounds come from no-argument accessors named minX through maxZ, and their numeric
            // results are truncated to int.
            int plotMinX = readInt(bounds, "minX");
            int plotMinY = readInt(bounds, "minY");
            int plotMinZ = readInt(bounds, "minZ");
            int plotMaxX = readInt(bounds, "maxX");
            int plotMaxY = readInt(bounds, "maxY");
            int plotMaxZ = readInt(bounds, "maxZ");

            int step = subLevelStep(mesh, fix, 1);
            int emitted = 0;
            int scanned = 0;
            // Bounds are inclusive, so 0..15 with step 4 visits 0, 4, 8 and 12.
            for (int x = plotMinX; x <= plotMaxX; x += step) {
                for (int y = plotMinY; y <= plotMaxY; y += step) {
                    for (int z = plotMinZ; z <= plotMaxZ; z += step) {
                        scanned++;
                        if (scanned % SUBLEVEL_SCAN_YIELD_INTERVAL == 0) {
                            Thread.yield();
                        }
                        BlockPos localPos = BlockPos.containing(x, y, z);
                        SampledBlock sampled = sampleSubLevelCell(level, subLevel, localPos, step, shouldSkip, fix);
                        BlockState state = sampled.state();
                        if (shouldSkip.test(state)) continue;

                        if (!mesh.textureRender()) {
                            int color = state.getMapColor(null, BlockPos.ZERO).col;
                            for (float[] vertices : transformedShapeVertices(pose, mesh, state, sampled.pos(), step)) {
                                if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) continue;
                                mesh.addOrientedBox(vertices, color);
                                emitted++;
                                if (emitted >= maxOrientedBlocks) return emitted;
                            }
                        } else {
                            // Texture cubes are placed through the helper's projection; the pose
                            // shapes only the colour-mode boxes in this method.
                            float[] vertices = projectedCubeVertices(level, mesh, sampled.pos(), step);
                            if (vertices == null) continue;
                            if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) continue;
                            mesh.addOrientedTexturedBlock(vertices, state, sampled.pos());
                            emitted++;
                            if (emitted >= maxOrientedBlocks) return emitted;
                        }
                    }
                }
            }
            return emitted;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return 0;
    }

    /**
     * Same walk as the pose-based variant, except that every corner goes through the helper's
     * projection, so no pose is read.
     */
    private static int addProjectedSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix, Object subLevel, int maxOrientedBlocks, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxOrientedBlocks <= 0) return 0;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            Object plot = GET_PLOT.invoke(subLevel);
            Object bounds = GET_BOUNDING_BOX.invoke(plot);
            if (bounds == null) return 0;

            int plotMinX = readInt(bounds, "minX");
            int plotMinY = readInt(bounds, "minY");
            int plotMinZ = readInt(bounds, "minZ");
            int plotMaxX = readInt(bounds, "maxX");
            int plotMaxY = readInt(bounds, "maxY");
            int plotMaxZ = readInt(bounds, "maxZ");

            int step = subLevelStep(mesh, fix, 1);
            int emitted = 0;
            int scanned = 0;
            for (int x = plotMinX; x <= plotMaxX; x += step) {
                for (int y = plotMinY; y <= plotMaxY; y += step) {
                    for (int z = plotMinZ; z <= plotMaxZ; z += step) {
                        scanned++;
                        if (scanned % SUBLEVEL_SCAN_YIELD_INTERVAL == 0) {
                            Thread.yield();
                        }
                        BlockPos localPos = BlockPos.containing(x, y, z);
                        SampledBlock sampled = sampleSubLevelCell(level, subLevel, localPos, step, shouldSkip, fix);
                        BlockState state = sampled.state();
                        if (shouldSkip.test(state)) continue;

                        if (!mesh.textureRender()) {
                            int color = state.getMapColor(null, BlockPos.ZERO).col;
                            for (float[] vertices : projectedShapeVertices(level, mesh, state, sampled.pos(), step)) {
                                if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) {
                                    continue;
                                }
                                mesh.addOrientedBox(vertices, color);
                                emitted++;
                                if (emitted >= maxOrientedBlocks) return emitted;
                            }
                        } else {
                            float[] vertices = projectedCubeVertices(level, mesh, sampled.pos(), step);
                            if (vertices == null) continue;
                            if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) continue;
                            mesh.addOrientedTexturedBlock(vertices, state, sampled.pos());
                            emitted++;
                            if (emitted >= maxOrientedBlocks) return emitted;
                        }
                    }
                }
            }
            return emitted;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return 0;
    }

    /**
     * Draws only the local positions recorded during collection, through the sub-level's pose.
     * They are visited in the set's iteration order, which a HashSet leaves unspecified.
     */
    private static int addSampledSubLevelBoxes(Level level, ValvoLinMesh mesh, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix, Object subLevel, Set<BlockPos> localPositions, int maxOrientedBlocks, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxOrientedBlocks <= 0 || localPositions.isEmpty()) return 0;

        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        try {
            Object pose = renderPose(subLevel);
            int emitted = 0;
            for (BlockPos localPos : localPositions) {
                // The step depends only on the mesh, so it is the same for every position.
                int step = subLevelStep(mesh, fix, 1);
                SampledBlock sampled = sampleSubLevelCell(level, subLevel, localPos, step, shouldSkip, fix);
                BlockState state = sampled.state();
                if (shouldSkip.test(state)) continue;

                if (!mesh.textureRender()) {
                    int color = state.getMapColor(null, BlockPos.ZERO).col;
                    for (float[] vertices : transformedShapeVertices(pose, mesh, state, sampled.pos(), step)) {
                        if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) continue;
                        mesh.addOrientedBox(vertices, color);
                        emitted++;
                        if (emitted >= maxOrientedBlocks) return emitted;
                    }
                } else {
                    float[] vertices = transformedCubeVertices(pose, mesh, sampled.pos(), step);
                    if (vertices == null) continue;
                    if (!intersectsScan(vertices, minX, minY, minZ, maxX, maxY, maxZ, mesh)) continue;
                    mesh.addOrientedTexturedBlock(vertices, state, sampled.pos());
                    emitted++;
                    if (emitted >= maxOrientedBlocks) return emitted;
                }
            }
            return emitted;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return 0;
    }

    /**
     * Keeps the cell's own state unless the skip predicate rejects it and the step covers more
     * than one block. In that case it probes the step cube in y, z, x order for the first block
     * that is not skipped. If none is found, the original position and state are returned.
     */
    private static SampledBlock sampleSubLevelCell(Level level, Object subLevel, BlockPos localPos, int step, Predicate<BlockState> shouldSkip, ValvoLinBlockEntity.SamplingFix samplingFix) {
        BlockState rawState = getSubLevelBlockState(level, subLevel, localPos, samplingFix);
        if (!shouldSkip.test(rawState) || step <= 1) return new SampledBlock(localPos, rawState);

        // Caps the probes at about 16 per axis. For example, step 40 gives stride 3 (offsets 0, 3,
        // ..., 39), while step 8 gives stride 1 and all 511 offsets besides the origin.
        int probeStride = Math.max(1, (int) Math.ceil(step / 16.0));
        for (int y = 0; y < step; y += probeStride) {
            for (int z = 0; z < step; z += probeStride) {
                for (int x = 0; x < step; x += probeStride) {
                    // The origin was already read as rawState.
                    if (x == 0 && y == 0 && z == 0) continue;
                    BlockPos probePos = localPos.offset(x, y, z);
                    BlockState candidate = getSubLevelBlockState(level, subLevel, probePos, samplingFix);
                    if (!shouldSkip.test(candidate)) return new SampledBlock(probePos, candidate);
                }
            }
        }

        return new SampledBlock(localPos, rawState);
    }

    private static int subLevelStep(ValvoLinMesh mesh, ValvoLinBlockEntity.SamplingFix samplingFix, int defaultStep) {
        // Step in blocks: the larger of the default and the cell size rounded up. For example,
        // cellSize 2.5 with default 1 gives 3.
        return Math.max(Math.max(1, defaultStep), (int) Math.ceil(mesh.cellSize()));
    }

    /**
     * One 24-float corner array per shape part, each mapped through the pose.
     */
    private static List<float[]> transformedShapeVertices(Object pose, ValvoLinMesh mesh, BlockState state, BlockPos localPos, int step) throws ReflectiveOperationException {
        List<AABB> shapeBoxes = shapeBoxes(state, localPos, step);
        List<float[]> vertices = new ArrayList<>(shapeBoxes.size());
        for (AABB box : shapeBoxes) {
            vertices.add(transformedBoxVertices(pose, mesh, localPos, box, step));
        }
        return vertices;
    }

    /**
     * Parts whose projection fails are left out, so the list may be shorter than the shape's
     * parts, or empty.
     */
    private static List<float[]> projectedShapeVertices(Level level, ValvoLinMesh mesh, BlockState state, BlockPos localPos, int step) {
        List<AABB> shapeBoxes = shapeBoxes(state, localPos, step);
        List<float[]> vertices = new ArrayList<>(shapeBoxes.size());
        for (AABB box : shapeBoxes) {
            float[] projectedVertices = projectedBoxVertices(level, mesh, localPos, box, step);
            if (projectedVertices != null) vertices.add(projectedVertices);
        }
        return vertices;
    }

    /**
     * At coarse steps one cell stands for step³ blocks, so a single cube of side step replaces the
     * real shape. At step 1 the block's shape is used, and an empty or failing shape becomes a
     * unit cube.
     */
    private static List<AABB> shapeBoxes(BlockState state, BlockPos localPos, int step) {
        if (step != 1) {
            return List.of(new AABB(0.0D, 0.0D, 0.0D, step, step, step));
        }

        try {
            VoxelShape shape = state.getShape(null, localPos, CollisionContext.empty());
            List<AABB> boxes = shape.toAabbs();
            if (!boxes.isEmpty()) return boxes;
        } catch (RuntimeException ignored) {
        }
        return List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
    }

    /**
     * Builds box's eight corners offset by localPos, ordered y-outer, z-middle, x-inner, the same
     * order as every corner builder here. Each corner becomes three floats in mesh cell units; for
     * example, world x 110 with mesh minX 100 and cellSize 2 becomes 5.0.
     */
    private static float[] transformedBoxVertices(Object pose, ValvoLinMesh mesh, BlockPos localPos, AABB box, int step) throws ReflectiveOperationException {
        float[] vertices = new float[24];
        int index = 0;
        for (int y = 0; y <= 1; y++) {
            for (int z = 0; z <= 1; z++) {
                for (int x = 0; x <= 1; x++) {
                    double localX = localPos.getX() + (x == 0 ? box.minX : box.maxX);
                    double localY = localPos.getY() + (y == 0 ? box.minY : box.maxY);
                    double localZ = localPos.getZ() + (z == 0 ? box.minZ : box.maxZ);
                    Vec3 global = transform(pose, localX, localY, localZ);
                    vertices[index++] = (float) ((global.x - mesh.minX()) / mesh.cellSize());
                    vertices[index++] = (float) ((global.y - mesh.minY()) / mesh.cellSize());
                    vertices[index++] = (float) ((global.z - mesh.minZ()) / mesh.cellSize());
                }
            }
        }
        return vertices;
    }

    /**
     * Same corner layout through the helper's projection. Any failure returns null rather than a
     * partly filled array.
     */
    private static float[] projectedBoxVertices(Level level, ValvoLinMesh mesh, BlockPos localPos, AABB box, int step) {
        float[] vertices = new float[24];
        int index = 0;
        try {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    for (int x = 0; x <= 1; x++) {
                        double localX = localPos.getX() + (x == 0 ? box.minX : box.maxX);
                        double localY = localPos.getY() + (y == 0 ? box.minY : box.maxY);
                        double localZ = localPos.getZ() + (z == 0 ? box.minZ : box.maxZ);
                        Vec3 global = projectOut(level, new Vec3(localX, localY, localZ));
                        vertices[index++] = (float) ((global.x - mesh.minX()) / mesh.cellSize());
                        vertices[index++] = (float) ((global.y - mesh.minY()) / mesh.cellSize());
                        vertices[index++] = (float) ((global.z - mesh.minZ()) / mesh.cellSize());
                    }
                }
            }
            return vertices;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Corners of the full step cube that starts at localPos, mapped through the pose.
     */
    private static float[] transformedCubeVertices(Object pose, ValvoLinMesh mesh, BlockPos localPos, int step) throws ReflectiveOperationException {
        float[] vertices = new float[24];
        int index = 0;
        for (int y = 0; y <= 1; y++) {
            for (int z = 0; z <= 1; z++) {
                for (int x = 0; x <= 1; x++) {
                    Vec3 global = transform(pose, localPos.getX() + x * step, localPos.getY() + y * step, localPos.getZ() + z * step);
                    vertices[index++] = (float) ((global.x - mesh.minX()) / mesh.cellSize());
                    vertices[index++] = (float) ((global.y - mesh.minY()) / mesh.cellSize());
                    vertices[index++] = (float) ((global.z - mesh.minZ()) / mesh.cellSize());
                }
            }
        }
        return vertices;
    }

    /**
     * Projection-based cube corners; returns null when any corner fails.
     */
    private static float[] projectedCubeVertices(Level level, ValvoLinMesh mesh, BlockPos localPos, int step) {
        float[] vertices = new float[24];
        int index = 0;
        try {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    for (int x = 0; x <= 1; x++) {
                        Vec3 global = projectOut(level, new Vec3(localPos.getX() + x * step, localPos.getY() + y * step, localPos.getZ() + z * step));
                        vertices[index++] = (float) ((global.x - mesh.minX()) / mesh.cellSize());
                        vertices[index++] = (float) ((global.y - mesh.minY()) / mesh.cellSize());
                        vertices[index++] = (float) ((global.z - mesh.minZ()) / mesh.cellSize());
                    }
                }
            }
            return vertices;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Converts the cell-unit corners back to world units, takes their axis-aligned bounds and
     * tests overlap with the scan box. Touching faces count as overlap, so a box that ends exactly
     * at minX is kept.
     */
    private static boolean intersectsScan(float[] vertices, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, ValvoLinMesh mesh) {
        double worldMinX = Double.POSITIVE_INFINITY;
        double worldMinY = Double.POSITIVE_INFINITY;
        double worldMinZ = Double.POSITIVE_INFINITY;
        double worldMaxX = Double.NEGATIVE_INFINITY;
        double worldMaxY = Double.NEGATIVE_INFINITY;
        double worldMaxZ = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < vertices.length; i += 3) {
            double x = mesh.minX() + vertices[i] * mesh.cellSize();
            double y = mesh.minY() + vertices[i + 1] * mesh.cellSize();
            double z = mesh.minZ() + vertices[i + 2] * mesh.cellSize();
            worldMinX = Math.min(worldMinX, x);
            worldMinY = Math.min(worldMinY, y);
            worldMinZ = Math.min(worldMinZ, z);
            worldMaxX = Math.max(worldMaxX, x);
            worldMaxY = Math.max(worldMaxY, y);
            worldMaxZ = Math.max(worldMaxZ, z);
        }

        return worldMaxX >= minX && worldMinX <= maxX
                && worldMaxY >= minY && worldMinY <= maxY
                && worldMaxZ >= minZ && worldMinZ <= maxZ;
    }

    /**
     * A null transform result falls back to the untransformed point.
     */
    private static Vec3 transform(Object pose, double x, double y, double z) throws ReflectiveOperationException {
        return readVector(TRANSFORM_POSITION.invoke(pose, x, y, z), new Vec3(x, y, z));
    }

    /**
     * Looks up renderPose on the sub-level's runtime class on every call. If it is absent or its
     * call fails, the logical pose is used instead.
     */
    private static Object renderPose(Object subLevel) throws ReflectiveOperationException {
        try {
            Method renderPose = subLevel.getClass().getMethod("renderPose");
            return renderPose.invoke(subLevel);
        } catch (ReflectiveOperationException ignored) {
            return LOGICAL_POSE.invoke(subLevel);
        }
    }

    /**
     * Unlike projectedPosition, this passes reflective failures to the caller. It keeps the local
     * position only when the result is not a Vec3.
     */
    private static Vec3 projectOut(Level level, Vec3 localPosition) throws ReflectiveOperationException {
        Object projected = PROJECT_OUT_OF_SUBLEVEL.invoke(HELPER, level, localPosition);
        return projected instanceof Vec3 vec ? vec : localPosition;
    }

    /**
     * Calls a public no-argument accessor by name and narrows its Number result to int. A
     * non-Number result throws ClassCastException.
     */
    private static int readInt(Object object, String methodName) throws ReflectiveOperationException {
        Method method = object.getClass().getMethod(methodName);
        return ((Number) method.invoke(object)).intValue();
    }

    /**
     * AUTO-sampling overload, used by the callback in getBlockStateIncludingSubLevels.
     */
    private static BlockState getSubLevelBlockState(Level level, Object subLevel, BlockPos localPos) {
        return getSubLevelBlockState(level, subLevel, localPos, ValvoLinBlockEntity.SamplingFix.AUTO);
    }

    /**
     * Reads the plot in three coordinate forms. For example, local (2, 0, 0) with centre (1000,
     * 64, 0) also tries (-998, -64, 0) and (1002, 64, 0). Without the handles, or on failure, it
     * reads the main level at the same position.
     */
    private static BlockState getSubLevelBlockState(Level level, Object subLevel, BlockPos localPos, ValvoLinBlockEntity.SamplingFix samplingFix) {
        if (GET_PLOT == null || GET_CENTER_BLOCK == null || GET_EMBEDDED_LEVEL_ACCESSOR == null) {
            return level.getBlockState(localPos);
        }
        try {
            Object plot = GET_PLOT.invoke(subLevel);
            BlockPos center = (BlockPos) GET_CENTER_BLOCK.invoke(plot);
            Object embedded = GET_EMBEDDED_LEVEL_ACCESSOR.invoke(plot);
            Method getBlockState = embedded.getClass().getMethod("getBlockState", BlockPos.class);
            return firstSubLevelState(getBlockState, embedded, localPos, localPos.subtract(center), localPos.offset(center));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return level.getBlockState(localPos);
        }
    }

    // Returns the first non-air state of the three candidate positions, or the first state if all are air.
    private static BlockState firstSubLevelState(Method getBlockState, Object embedded, BlockPos localPos, BlockPos centerRelativePos, BlockPos levelCenteredPos) throws ReflectiveOperationException {
        BlockState localState = (BlockState) getBlockState.invoke(embedded, localPos);
        if (!localState.isAir()) return localState;
        BlockState centerRelativeState = (BlockState) getBlockState.invoke(embedded, centerRelativePos);
        if (!centerRelativeState.isAir()) return centerRelativeState;
        BlockState levelCenteredState = (BlockState) getBlockState.invoke(embedded, levelCenteredPos);
        return levelCenteredState.isAir() ? localState : levelCenteredState;
    }

    /**
     * Resolved against the pose class directly, so TRANSFORM_POSITION can be null even when the
     * helper exists.
     */
    private static Method findPoseMethod(String name, Class<?>... parameterTypes) {
        try {
            Class<?> pose3d = Class.forName("dev.ryanhcode.sable.companion.math.Pose3d");
            return pose3d.getMethod(name, parameterTypes);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Accepts any object with public numeric x(), y() and z() accessors. A null value yields the
     * fallback, while a missing accessor throws NoSuchMethodException.
     */
    private static Vec3 readVector(Object value, Vec3 fallback) throws ReflectiveOperationException {
        if (value == null) return fallback;
        Method getX = value.getClass().getMethod("x");
        Method getY = value.getClass().getMethod("y");
        Method getZ = value.getClass().getMethod("z");
        return new Vec3(
                ((Number) getX.invoke(value)).doubleValue(),
                ((Number) getY.invoke(value)).doubleValue(),
                ((Number) getZ.invoke(value)).doubleValue()
        );
    }

    /**
     * center is the scan origin, which is plot-centred when the context comes from inside a
     * sub-level; reader decides how each position is read.
     */
    public record ScanContext(Level level, BlockPos center, BlockStateReader reader) {
        /**
         * Reads straight from the level, with the origin as given.
         */
        public static ScanContext vanilla(Level level, BlockPos origin) {
            return new ScanContext(level, origin, level::getBlockState);
        }
    }

    /**
     * pos is where the state was actually found, which can differ from the scanned cell after
     * probing.
     */
    private record SampledBlock(BlockPos pos, BlockState state) {
    }

    /**
     * Single-method reader, so a context can wrap a level, a plot accessor or the sub-level-aware
     * lookup.
     */
    @FunctionalInterface
    public interface BlockStateReader {
        BlockState getBlockState(BlockPos pos);
    }
}
