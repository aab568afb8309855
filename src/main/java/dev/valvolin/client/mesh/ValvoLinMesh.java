/*
 * Builds a voxel model of the blocks in a square-footprint volume around a center block, sized to
 * a cell budget, as merged boxes, oriented boxes and per-block entries for rendering. The static
 * build overloads default null options and call empty to fix the grid origin, dimensions and cell
 * size. They then hand the mesh to one fill routine chosen by cell size and texture mode. Each
 * fill routine samples block states into flat per-cell arrays indexed as (y*depth+z)*width+x and
 * stores the occupied arrays on the mesh; only then does it run greedyMerge and the exterior flood
 * fill, which read them. The FREE and contraption paths also pass the finished mesh to SableCompat
 * helpers, and renderers read the result through the list accessors and face-exposure queries.
 */
package dev.valvolin.client.mesh;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.compat.SableCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ValvoLinMesh {
    /**
     * Upper limit on width*height*depth cells; chooseEffectiveCellSize grows the cell size until
     * the grid count is at or below it.
     */
    private static final int MAX_SCAN_CELLS = 4194304;
    /**
     * The scan loops call Thread.yield once per this many sampled cells, so a long scan gives
     * other threads a turn.
     */
    private static final int SCAN_YIELD_INTERVAL = 4096;
    /**
     * Key written for every fluid cell. It is nonzero, so fluid cells read as filled, and
     * negative, so it never equals a block state id (those start at 1); this lets all fluid cells
     * merge with each other.
     */
    private static final int FLUID_STATE_KEY = -1;
    /**
     * Color given to every fluid cell and every fluid oriented box, whatever the fluid.
     */
    public static final int WATER_COLOR = 0x2F76E4;

    /**
     * Output lists. greedyMerge, addShapeBox and the public add methods append to them, and the
     * accessors hand out these same lists.
     */
    private final List<Box> boxes = new ArrayList<>();
    private final List<Box> fluidBoxes = new ArrayList<>();
    private final List<OrientedBox> orientedBoxes = new ArrayList<>();
    private final List<OrientedBox> orientedFluidBoxes = new ArrayList<>();
    private final List<TexturedBlock> texturedBlocks = new ArrayList<>();
    private final List<TexturedBox> texturedBoxes = new ArrayList<>();
    private final List<OrientedTexturedBlock> orientedTexturedBlocks = new ArrayList<>();
    /**
     * Grid size in cells; depth is always built equal to width, so the footprint is square.
     */
    private final int width;
    private final int height;
    private final int depth;
    /**
     * World blocks per cell edge: below 1 a block spans several cells, above 1 a cell spans
     * several blocks.
     */
    private final float cellSize;
    /**
     * World block coordinates of the grid's lowest corner; minY is already clamped to the level's
     * build range.
     */
    private final int minX;
    private final int minY;
    private final int minZ;
    /**
     * The block the scan was centered on, used only by the centerLocal accessors.
     */
    private final int centerX;
    private final int centerY;
    private final int centerZ;
    /**
     * Per-cell nonzero key where an occluding block sits, zero elsewhere; read by isOccupied,
     * isAreaEmpty and the exterior flood fill. It stays null until empty or a fill routine assigns
     * it.
     */
    private int[] occupied;
    /**
     * Per-cell FLUID_STATE_KEY where a fluid sits, zero elsewhere.
     */
    private int[] fluidOccupied;
    /**
     * Set by empty; buildSubBlockMesh calls the constructor directly, so a sub-block mesh keeps
     * OFF.
     */
    private ValvoLinBlockEntity.TextureMode textureMode = ValvoLinBlockEntity.TextureMode.OFF;

    /**
     * Stores geometry only. The cell arrays stay null until a builder assigns them, which
     * isOccupied and isFluidOccupied check for.
     */
    private ValvoLinMesh(int minX, int minY, int minZ, int centerX, int centerY, int centerZ, int width, int height, int depth, float cellSize) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.cellSize = cellSize;
    }

    /**
     * Shorthand with the source position equal to the center, AUTO sampling and texturing off,
     * routed through the boolean overload.
     */
    public static ValvoLinMesh build(Level level, BlockPos center, int scanSize, int resolution, ValvoLinBlockEntity.RenderMode renderMode) {
        return build(level, center, center, scanSize, resolution, renderMode, ValvoLinBlockEntity.SamplingFix.AUTO, false);
    }

    /**
     * Central level-based entry. FREE mode scans plain world blocks around center, then lets
     * SableCompat add boxes for sub-levels around sourcePos; any other mode scans through the
     * context SableCompat builds for the real world.
     */
    public static ValvoLinMesh build(
        Level level,
        BlockPos center,
        BlockPos sourcePos,
        int scanSize,
        int scanHeight,
        int resolution,
        ValvoLinBlockEntity.RenderMode renderMode,
        ValvoLinBlockEntity.SamplingFix samplingFix,
        ValvoLinBlockEntity.TextureMode textureMode
    ) {
        // Null options fall back to AUTO sampling and no texturing, so the later steps never see
        // null.
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        ValvoLinBlockEntity.TextureMode mode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        if (renderMode == ValvoLinBlockEntity.RenderMode.FREE) {
            ValvoLinMesh mesh = build(SableCompat.ScanContext.vanilla(level, center), scanSize, scanHeight, resolution, fix, mode);
            // Both SableCompat passes key on sourcePos rather than center and reuse the skip rule
            // that matches the texture setting.
            SableCompat.addContainingSubLevelBoxes(level, mesh, sourcePos, scanSize, resolution,
                state -> shouldSkipFor(state, fix, mode != ValvoLinBlockEntity.TextureMode.OFF), fix);
            SableCompat.addProjectedIntersectingSubLevelBoxesExceptContaining(level, mesh, sourcePos,
                state -> shouldSkipFor(state, fix, mode != ValvoLinBlockEntity.TextureMode.OFF), fix);
            return mesh;
        }

        return build(SableCompat.realWorldScanContext(level, center), scanSize, scanHeight, resolution, fix, mode);
    }

    /**
     * A scan height of 0 tells empty to use scanSize as the height.
     */
    public static ValvoLinMesh build(
        Level level,
        BlockPos center,
        BlockPos sourcePos,
        int scanSize,
        int resolution,
        ValvoLinBlockEntity.RenderMode renderMode,
        ValvoLinBlockEntity.SamplingFix samplingFix,
        ValvoLinBlockEntity.TextureMode textureMode
    ) {
        return build(level, center, sourcePos, scanSize, 0, resolution, renderMode, samplingFix, textureMode);
    }

    /**
     * true maps to PER_BLOCK texturing and false to OFF.
     */
    public static ValvoLinMesh build(
        Level level,
        BlockPos center,
        BlockPos sourcePos,
        int scanSize,
        int resolution,
        ValvoLinBlockEntity.RenderMode renderMode,
        ValvoLinBlockEntity.SamplingFix samplingFix,
        boolean textureRender
    ) {
        return build(
            level,
            center,
            sourcePos,
            scanSize,
            resolution,
            renderMode,
            samplingFix,
            textureRender ? ValvoLinBlockEntity.TextureMode.PER_BLOCK : ValvoLinBlockEntity.TextureMode.OFF
        );
    }

    /**
     * Same as the next overload with height 0, so the height follows scanSize.
     */
    public static ValvoLinMesh buildFreeWorld(Level level, BlockPos center, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        return buildFreeWorld(level, center, scanSize, 0, resolution, samplingFix, textureMode);
    }

    /**
     * Scans only plain world blocks; unlike FREE mode it adds no SableCompat boxes.
     */
    public static ValvoLinMesh buildFreeWorld(Level level, BlockPos center, int scanSize, int scanHeight, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        ValvoLinBlockEntity.TextureMode mode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        return build(SableCompat.ScanContext.vanilla(level, center), scanSize, scanHeight, resolution, fix, mode);
    }

    public static ValvoLinMesh buildFreeWorld(Level level, BlockPos center, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        return buildFreeWorld(
            level,
            center,
            scanSize,
            resolution,
            samplingFix,
            textureRender ? ValvoLinBlockEntity.TextureMode.PER_BLOCK : ValvoLinBlockEntity.TextureMode.OFF
        );
    }

    public static ValvoLinMesh buildFreeContraptions(Level level, BlockPos center, BlockPos sourcePos, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        return buildFreeContraptions(level, center, sourcePos, scanSize, 0, resolution, samplingFix, textureMode);
    }

    /**
     * The reverse of buildFreeWorld: the world grid stays all zero and the only content is what
     * the two SableCompat calls add.
     */
    public static ValvoLinMesh buildFreeContraptions(Level level, BlockPos center, BlockPos sourcePos, int scanSize, int scanHeight, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        ValvoLinBlockEntity.TextureMode mode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        ValvoLinMesh mesh = empty(SableCompat.ScanContext.vanilla(level, center), scanSize, scanHeight, resolution, fix, mode);
        SableCompat.addContainingSubLevelBoxes(level, mesh, sourcePos, scanSize, resolution,
            state -> shouldSkipFor(state, fix, mode != ValvoLinBlockEntity.TextureMode.OFF), fix);
        SableCompat.addProjectedIntersectingSubLevelBoxesExceptContaining(level, mesh, sourcePos,
            state -> shouldSkipFor(state, fix, mode != ValvoLinBlockEntity.TextureMode.OFF), fix);
        return mesh;
    }

    public static ValvoLinMesh buildFreeContraptions(Level level, BlockPos center, BlockPos sourcePos, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        return buildFreeContraptions(
            level,
            center,
            sourcePos,
            scanSize,
            resolution,
            samplingFix,
            textureRender ? ValvoLinBlockEntity.TextureMode.PER_BLOCK : ValvoLinBlockEntity.TextureMode.OFF
        );
    }

    /**
     * Defaults to GRID render mode, which takes the non-FREE branch.
     */
    public static ValvoLinMesh build(Level level, BlockPos center, int scanSize, int resolution) {
        return build(level, center, scanSize, resolution, ValvoLinBlockEntity.RenderMode.GRID);
    }

    public static ValvoLinMesh build(SableCompat.ScanContext context, int scanSize, int resolution) {
        return build(context, scanSize, resolution, ValvoLinBlockEntity.SamplingFix.AUTO, false);
    }

    /**
     * true maps to PER_BLOCK and false to OFF, with height 0 meaning the height follows scanSize.
     */
    public static ValvoLinMesh build(SableCompat.ScanContext context, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        return build(
            context,
            scanSize,
            0,
            resolution,
            samplingFix,
            textureRender ? ValvoLinBlockEntity.TextureMode.PER_BLOCK : ValvoLinBlockEntity.TextureMode.OFF
        );
    }

    public static ValvoLinMesh build(SableCompat.ScanContext context, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        return build(context, scanSize, 0, resolution, samplingFix, textureMode);
    }

    /**
     * Dispatches on the effective cell size chosen by empty. Cells smaller than a block always go
     * to buildSubBlockMesh, which ignores the texture mode: resolution 5 (cell size 0.5) with
     * TOP_LAYER still yields a plain colored sub-block mesh. TOP_LAYER, TOP_LAYER_TEXTURED and
     * SUN_TOUCHED have their own fills, and every other mode goes to fillMesh.
     */
    public static ValvoLinMesh build(SableCompat.ScanContext context, int scanSize, int scanHeight, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        ValvoLinBlockEntity.TextureMode mode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        // empty is called here to get the cell size; the sub-block branch then lays out its own
        // grid from that size.
        ValvoLinMesh mesh = empty(context, scanSize, scanHeight, resolution, samplingFix, mode);
        if (mesh.cellSize < 1.0F) {
            return buildSubBlockMesh(context, scanSize, scanHeight, mesh.cellSize, samplingFix);
        }
        if (mode == ValvoLinBlockEntity.TextureMode.TOP_LAYER || mode == ValvoLinBlockEntity.TextureMode.TOP_LAYER_TEXTURED) {
            return fillTopLayerMesh(context, mesh, samplingFix, mode);
        }
        if (mode == ValvoLinBlockEntity.TextureMode.SUN_TOUCHED) {
            return fillSunTouchedMesh(context, mesh, samplingFix);
        }
        return fillMesh(context, mesh, samplingFix, mode);
    }

    /**
     * Boolean overload of the layout step, with a scan height of 0.
     */
    private static ValvoLinMesh empty(SableCompat.ScanContext context, int scanSize, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        return empty(
            context,
            scanSize,
            0,
            resolution,
            samplingFix,
            textureRender ? ValvoLinBlockEntity.TextureMode.PER_BLOCK : ValvoLinBlockEntity.TextureMode.OFF
        );
    }

    /**
     * Lays out the grid without reading any blocks. Example: center (100, 70, 100), scanSize 33,
     * height 0, resolution 10. half is 16, so x runs 84..116; y starts at 54 unless the build
     * floor is higher, and the height is cut at the build ceiling but never below 1. Resolution 10
     * asks for cell size 1.0, which gives a width of 33 cells.
     */
    private static ValvoLinMesh empty(SableCompat.ScanContext context, int scanSize, int scanHeight, int resolution, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        Level level = context.level();
        BlockPos center = context.center();
        int half = scanSize / 2;
        int effectiveScanHeight = scanHeight > 0 ? scanHeight : scanSize;
        int halfHeight = effectiveScanHeight / 2;
        int minX = center.getX() - half;
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - halfHeight);
        int minZ = center.getZ() - half;
        int maxYExclusive = Math.min(level.getMaxBuildHeight(), minY + effectiveScanHeight);
        int actualScanHeight = Math.max(1, maxYExclusive - minY);

        // Resolution is in tenths of a block with 0.1 as the floor, so resolution 0 or below still
        // gives 0.1.
        float requestedCellSize = Math.max(0.1F, resolution / 10.0F);
        float cellSize = chooseEffectiveCellSize(scanSize, actualScanHeight, requestedCellSize);
        // ceil keeps a partial last cell; scanSize 33 at cell size 2.0 gives 17 cells.
        int meshWidth = Math.max(1, (int) Math.ceil(scanSize / cellSize));
        int meshHeight = Math.max(1, (int) Math.ceil(actualScanHeight / cellSize));
        int meshDepth = meshWidth;
        ValvoLinMesh mesh = new ValvoLinMesh(minX, minY, minZ, center.getX(), center.getY(), center.getZ(), meshWidth, meshHeight, meshDepth, cellSize);
        mesh.textureMode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        // Both arrays start all zero, so a mesh that is never filled further reports no occupied
        // cells.
        mesh.occupied = new int[meshWidth * meshHeight * meshDepth];
        mesh.fluidOccupied = new int[meshWidth * meshHeight * meshDepth];
        return mesh;
    }

    /**
     * Keeps only the top surface of each column, walking each (gx, gz) column from the top cell
     * down. Pass-through blocks are kept while directly sky-lit and passed over otherwise. The
     * first solid block ends the column and is kept only if it is sun-touched or lies below a
     * clear medium. TOP_LAYER_TEXTURED at cell size 1.0 sends solids to the textured list and
     * merges only fluids; otherwise the kept cells merge into colored boxes.
     */
    private static ValvoLinMesh fillTopLayerMesh(
        SableCompat.ScanContext context,
        ValvoLinMesh mesh,
        ValvoLinBlockEntity.SamplingFix samplingFix,
        ValvoLinBlockEntity.TextureMode textureMode
    ) {
        Level level = context.level();
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        boolean textured = textureMode == ValvoLinBlockEntity.TextureMode.TOP_LAYER_TEXTURED;
        int meshWidth = mesh.width;
        int meshHeight = mesh.height;
        int meshDepth = mesh.depth;
        int minX = mesh.minX;
        int minY = mesh.minY;
        int minZ = mesh.minZ;
        float cellSize = mesh.cellSize;
        int[] stateKeys = new int[meshWidth * meshHeight * meshDepth];
        int[] occupiedKeys = new int[stateKeys.length];
        int[] fluidOccupiedKeys = new int[stateKeys.length];
        int[] colors = new int[stateKeys.length];
        boolean[] fluidCells = new boolean[stateKeys.length];
        // List.of() is immutable, but nothing is added to it because every add is guarded by the
        // same textured and cellSize == 1.0 test.
        List<TexturedBlock> texturedCandidates = textured && cellSize == 1.0F ? new ArrayList<>() : List.of();
        // Each distinct block state gets a positive id counting up from 1, so 0 in stateKeys
        // always means an empty cell; the reverse map lets greedyMerge recover the state.
        Map<BlockState, Integer> blockStateIds = new HashMap<>();
        Map<Integer, BlockState> idBlockStates = new HashMap<>();
        int nextStateId = 1;
        int scannedCells = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int gx = 0; gx < meshWidth; gx++) {
            int x = (int) Math.floor(minX + gx * cellSize);
            for (int gz = 0; gz < meshDepth; gz++) {
                int z = (int) Math.floor(minZ + gz * cellSize);
                // Set once a clear pass-through block is recorded in this column; it lets the next
                // solid below be kept even when it has too little sky light of its own.
                boolean solidAllowedThroughMedium = false;

                for (int gy = meshHeight - 1; gy >= 0; gy--) {
                    scannedCells++;
                    if (scannedCells % SCAN_YIELD_INTERVAL == 0) {
                        Thread.yield();
                    }

                    int y = (int) Math.floor(minY + gy * cellSize);
                    // For any state that is not skipped, pos is left at the position of the block
                    // sampleCell returned, so the light checks below read that block.
                    BlockState state = sampleCell(context, pos, x, y, z, cellSize, fix, true);
                    if (shouldSkipFor(state, fix, true)) {
                        continue;
                    }

                    // Example column, top down: air, then water that can see the sky, then a
                    // shadowed solid. The water is kept and, being a fluid, sets
                    // solidAllowedThroughMedium, so the solid is kept too and ends the column.
                    // Without the water, the shadowed solid would end the column unrecorded.
                    boolean passThrough = isTopLayerPassThrough(level, pos, state);
                    if (passThrough && !isDirectSkyLit(level, pos)) {
                        continue;
                    }

                    if (!passThrough && !solidAllowedThroughMedium && !isSunTouched(level, pos, state)) {
                        break;
                    }

                    Integer stateKey = blockStateIds.get(state);
                    if (stateKey == null) {
                        stateKey = nextStateId++;
                        blockStateIds.put(state, stateKey);
                        idBlockStates.put(stateKey, state);
                    }

                    int index = index(gx, gy, gz, meshWidth, meshDepth);
                    // Pass-through blocks never mark occupied, so the flood fill and face checks
                    // treat them as open.
                    if (state.canOcclude() && !passThrough) {
                        occupiedKeys[index] = stateKey;
                    }
                    boolean fluid = hasFluid(state);
                    if (fluid) {
                        fluidOccupiedKeys[index] = FLUID_STATE_KEY;
                        // Fluid cells share one key, so neighboring fluids merge regardless of
                        // their exact state.
                        stateKey = FLUID_STATE_KEY;
                    }
                    int color = fluid ? WATER_COLOR : state.getMapColor(null, BlockPos.ZERO).col;
                    if (textured && cellSize == 1.0F && !fluid) {
                        texturedCandidates.add(new TexturedBlock(gx, gy, gz, state));
                    } else if (!textured && !fluid && cellSize == 1.0F) {
                        // In the untextured mode at cell size 1.0, a non-cube shape is drawn as
                        // oriented boxes and left out of the cell arrays. A pass-through shape
                        // lets the walk continue downward; a solid one ends the column.
                        if (addShapeBoxes(mesh, level, pos.immutable(), gx, gy, gz, state, color)) {
                            if (passThrough) {
                                continue;
                            }
                            break;
                        }
                    }
                    // Textured candidates are recorded here too, but the fluids-only merge below
                    // skips them, so they are drawn only through texturedBlocks.
                    stateKeys[index] = stateKey;
                    colors[index] = color;
                    fluidCells[index] = fluid;

                    if (passThrough) {
                        if (allowsTopLayerSolidThrough(level, pos, state)) {
                            solidAllowedThroughMedium = true;
                        }
                        continue;
                    }

                    break;
                }
            }
        }

        // occupied must be stored before addVisibleTexturedBlocks, whose flood fill reads it
        // through isOccupied.
        mesh.occupied = occupiedKeys;
        mesh.fluidOccupied = fluidOccupiedKeys;
        if (textured && cellSize == 1.0F) {
            mesh.greedyMerge(stateKeys, colors, fluidCells, true, ValvoLinBlockEntity.TextureMode.OFF, idBlockStates);
            mesh.addVisibleTexturedBlocks(texturedCandidates);
        } else {
            mesh.greedyMerge(stateKeys, colors, fluidCells, false);
        }
        return mesh;
    }

    /**
     * Keeps every non-skipped cell in the grid whose block is sun-touched, with no column cut-off,
     * so a cell under an overhang survives when it or a neighbor has enough sky light. At cell
     * size 1.0, solids always become textured candidates and only fluids are merged; at other
     * sizes all kept cells become colored boxes. Non-cube shapes are not split into oriented boxes
     * here.
     */
    private static ValvoLinMesh fillSunTouchedMesh(
        SableCompat.ScanContext context,
        ValvoLinMesh mesh,
        ValvoLinBlockEntity.SamplingFix samplingFix
    ) {
        Level level = context.level();
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        int meshWidth = mesh.width;
        int meshHeight = mesh.height;
        int meshDepth = mesh.depth;
        int minX = mesh.minX;
        int minY = mesh.minY;
        int minZ = mesh.minZ;
        float cellSize = mesh.cellSize;
        int[] stateKeys = new int[meshWidth * meshHeight * meshDepth];
        int[] occupiedKeys = new int[stateKeys.length];
        int[] fluidOccupiedKeys = new int[stateKeys.length];
        int[] colors = new int[stateKeys.length];
        boolean[] fluidCells = new boolean[stateKeys.length];
        List<TexturedBlock> texturedCandidates = cellSize == 1.0F ? new ArrayList<>() : List.of();
        Map<BlockState, Integer> blockStateIds = new HashMap<>();
        Map<Integer, BlockState> idBlockStates = new HashMap<>();
        int nextStateId = 1;
        int scannedCells = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int gx = 0; gx < meshWidth; gx++) {
            int x = (int) Math.floor(minX + gx * cellSize);
            for (int gy = 0; gy < meshHeight; gy++) {
                int y = (int) Math.floor(minY + gy * cellSize);
                for (int gz = 0; gz < meshDepth; gz++) {
                    scannedCells++;
                    if (scannedCells % SCAN_YIELD_INTERVAL == 0) {
                        Thread.yield();
                    }

                    int z = (int) Math.floor(minZ + gz * cellSize);
                    BlockState state = sampleCell(context, pos, x, y, z, cellSize, fix, true);
                    // The texture-style skip rule is used, so non-occluding blocks with no map
                    // color are kept.
                    if (shouldSkipFor(state, fix, true) || !isSunTouched(level, pos, state)) {
                        continue;
                    }

                    Integer stateKey = blockStateIds.get(state);
                    if (stateKey == null) {
                        stateKey = nextStateId++;
                        blockStateIds.put(state, stateKey);
                        idBlockStates.put(stateKey, state);
                    }

                    int index = index(gx, gy, gz, meshWidth, meshDepth);
                    // Unlike the top-layer fill, any occluding block marks occupied here, because
                    // there is no pass-through distinction.
                    if (state.canOcclude()) {
                        occupiedKeys[index] = stateKey;
                    }
                    boolean fluid = hasFluid(state);
                    if (fluid) {
                        fluidOccupiedKeys[index] = FLUID_STATE_KEY;
                        stateKey = FLUID_STATE_KEY;
                    }

                    int color = fluid ? WATER_COLOR : state.getMapColor(null, BlockPos.ZERO).col;
                    if (!fluid && cellSize == 1.0F) {
                        texturedCandidates.add(new TexturedBlock(gx, gy, gz, state));
                    }

                    stateKeys[index] = stateKey;
                    colors[index] = color;
                    fluidCells[index] = fluid;
                }
            }
        }

        mesh.occupied = occupiedKeys;
        mesh.fluidOccupied = fluidOccupiedKeys;
        if (cellSize == 1.0F) {
            mesh.greedyMerge(stateKeys, colors, fluidCells, true, ValvoLinBlockEntity.TextureMode.OFF, idBlockStates);
            mesh.addVisibleTexturedBlocks(texturedCandidates);
        } else {
            mesh.greedyMerge(stateKeys, colors, fluidCells, false);
        }
        return mesh;
    }

    /**
     * Samples every cell of the grid with no lighting test. PER_BLOCK at cell size 1.0 yields
     * exposure-filtered textured blocks plus merged fluid boxes. OFF at 1.0 splits non-cube shapes
     * into oriented boxes. Every other case merges cells into boxes, which TILED and STRETCHED
     * turn into TexturedBox entries.
     */
    private static ValvoLinMesh fillMesh(SableCompat.ScanContext context, ValvoLinMesh mesh, ValvoLinBlockEntity.SamplingFix samplingFix, ValvoLinBlockEntity.TextureMode textureMode) {
        Level level = context.level();
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        ValvoLinBlockEntity.TextureMode mode = textureMode == null ? ValvoLinBlockEntity.TextureMode.OFF : textureMode;
        // Any mode but OFF drops the map-color rule from the skip test, so blocks without a map
        // color can still be drawn with textures.
        boolean textureRender = mode != ValvoLinBlockEntity.TextureMode.OFF;
        int meshWidth = mesh.width;
        int meshHeight = mesh.height;
        int meshDepth = mesh.depth;
        int minX = mesh.minX;
        int minY = mesh.minY;
        int minZ = mesh.minZ;
        float cellSize = mesh.cellSize;
        int[] stateKeys = new int[meshWidth * meshHeight * meshDepth];
        int[] occupiedKeys = new int[stateKeys.length];
        int[] fluidOccupiedKeys = new int[stateKeys.length];
        int[] colors = new int[stateKeys.length];
        boolean[] fluidCells = new boolean[stateKeys.length];
        List<TexturedBlock> texturedCandidates = mode == ValvoLinBlockEntity.TextureMode.PER_BLOCK && cellSize == 1.0F ? new ArrayList<>() : List.of();
        Map<BlockState, Integer> blockStateIds = new HashMap<>();
        Map<Integer, BlockState> idBlockStates = new HashMap<>();
        int nextStateId = 1;
        int scannedCells = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int gx = 0; gx < meshWidth; gx++) {
            int x = (int) Math.floor(minX + gx * cellSize);
            for (int gy = 0; gy < meshHeight; gy++) {
                int y = (int) Math.floor(minY + gy * cellSize);
                for (int gz = 0; gz < meshDepth; gz++) {
                    scannedCells++;
                    if (scannedCells % SCAN_YIELD_INTERVAL == 0) {
                        Thread.yield();
                    }

                    int z = (int) Math.floor(minZ + gz * cellSize);
                    BlockState state = sampleCell(context, pos, x, y, z, cellSize, fix, textureRender);
                    if (shouldSkipFor(state, fix, textureRender)) {
                        continue;
                    }

                    Integer stateKey = blockStateIds.get(state);
                    if (stateKey == null) {
                        stateKey = nextStateId++;
                        blockStateIds.put(state, stateKey);
                        idBlockStates.put(stateKey, state);
                    }

                    int index = index(gx, gy, gz, meshWidth, meshDepth);
                    // Occupied is set before the shape check, so an occluding block drawn as
                    // oriented boxes still blocks the flood fill and hides neighbor faces.
                    if (state.canOcclude()) {
                        occupiedKeys[index] = stateKey;
                    }
                    boolean fluid = hasFluid(state);
                    if (fluid) {
                        fluidOccupiedKeys[index] = FLUID_STATE_KEY;
                        stateKey = FLUID_STATE_KEY;
                    }
                    int color = fluid ? WATER_COLOR : state.getMapColor(null, BlockPos.ZERO).col;
                    if (mode == ValvoLinBlockEntity.TextureMode.PER_BLOCK && cellSize == 1.0F && !fluid) {
                        texturedCandidates.add(new TexturedBlock(gx, gy, gz, state));
                    } else if (mode == ValvoLinBlockEntity.TextureMode.OFF && !fluid && cellSize == 1.0F) {
                        if (addShapeBoxes(mesh, level, pos.immutable(), gx, gy, gz, state, color)) {
                            // Leaving the arrays unwritten keeps the shaped block out of the
                            // merged boxes, so it is drawn only once.
                            continue;
                        }
                    }
                    stateKeys[index] = stateKey;
                    colors[index] = color;
                    fluidCells[index] = fluid;
                }
            }
        }
        mesh.occupied = occupiedKeys;
        mesh.fluidOccupied = fluidOccupiedKeys;
        if (mode == ValvoLinBlockEntity.TextureMode.PER_BLOCK && cellSize == 1.0F) {
            mesh.greedyMerge(stateKeys, colors, fluidCells, true, ValvoLinBlockEntity.TextureMode.OFF, idBlockStates);
            mesh.addVisibleTexturedBlocks(texturedCandidates);
        } else {
            // The mode is passed through so TILED and STRETCHED runs carry their block state;
            // PER_BLOCK at cell sizes other than 1.0 falls back to plain boxes here.
            mesh.greedyMerge(stateKeys, colors, fluidCells, false, mode, idBlockStates);
        }
        return mesh;
    }

    /**
     * Builds a grid finer than one block. Instead of sampling cells, it reads each world block
     * once, maps its offset to a cell coordinate and fills a cube of cellsPerBlock cells per axis.
     * Non-cube shapes are added as oriented boxes scaled to that cube. Everything else fills the
     * state, color and fluid arrays, which a plain colored merge then turns into boxes.
     */
    private static ValvoLinMesh buildSubBlockMesh(
        SableCompat.ScanContext context,
        int scanSize,
        int scanHeightOverride,
        float cellSize,
        ValvoLinBlockEntity.SamplingFix samplingFix
    ) {
        Level level = context.level();
        BlockPos center = context.center();
        ValvoLinBlockEntity.SamplingFix fix = samplingFix == null ? ValvoLinBlockEntity.SamplingFix.AUTO : samplingFix;
        int half = scanSize / 2;
        int effectiveScanHeight = scanHeightOverride > 0 ? scanHeightOverride : scanSize;
        int halfHeight = effectiveScanHeight / 2;
        int minX = center.getX() - half;
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - halfHeight);
        int minZ = center.getZ() - half;
        int maxYExclusive = Math.min(level.getMaxBuildHeight(), minY + effectiveScanHeight);
        int scanHeight = Math.max(1, maxYExclusive - minY);
        int meshWidth = Math.max(1, (int) Math.ceil(scanSize / cellSize));
        int meshHeight = Math.max(1, (int) Math.ceil(scanHeight / cellSize));
        int meshDepth = meshWidth;
        int cellsPerBlock = cellsPerBlock(cellSize, fix);
        ValvoLinMesh mesh = new ValvoLinMesh(minX, minY, minZ, center.getX(), center.getY(), center.getZ(), meshWidth, meshHeight, meshDepth, cellSize);

        int[] stateKeys = new int[meshWidth * meshHeight * meshDepth];
        int[] occupiedKeys = new int[stateKeys.length];
        int[] fluidOccupiedKeys = new int[stateKeys.length];
        int[] colors = new int[stateKeys.length];
        boolean[] fluidCells = new boolean[stateKeys.length];
        Map<BlockState, Integer> blockStateIds = new HashMap<>();
        int nextStateId = 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int scannedCells = 0;

        // Example at cell size 0.5: cellsPerBlock is 2, and the block at offset 3 maps to cell
        // round(3/0.5)=6, filling cells 6 and 7 on that axis; scanSize 16 gives a 32-cell width.
        for (int x = minX; x < minX + scanSize; x++) {
            int mx = subCellCoordinate(x - minX, cellSize, fix);
            for (int y = minY; y < maxYExclusive; y++) {
                int my = subCellCoordinate(y - minY, cellSize, fix);
                for (int z = minZ; z < minZ + scanSize; z++) {
                    scannedCells++;
                    if (scannedCells % SCAN_YIELD_INTERVAL == 0) {
                        Thread.yield();
                    }

                    // Blocks are read through the context reader, while the shape query in
                    // addShapeBoxes is made against the level.
                    BlockState state = context.reader().getBlockState(pos.set(x, y, z));
                    // The map-color rule always applies here.
                    if (shouldSkipFor(state, fix)) {
                        continue;
                    }

                    Integer stateKey = blockStateIds.get(state);
                    if (stateKey == null) {
                        stateKey = nextStateId++;
                        blockStateIds.put(state, stateKey);
                    }

                    int mz = subCellCoordinate(z - minZ, cellSize, fix);
                    boolean fluid = hasFluid(state);
                    if (fluid) {
                        // Fluid cells fill the fluid array and take the shared fluid key before
                        // the occupied fill, so an occluding block holding a fluid is marked with
                        // FLUID_STATE_KEY.
                        fillOccupied(fluidOccupiedKeys, meshWidth, meshHeight, meshDepth, mx, my, mz, cellsPerBlock, FLUID_STATE_KEY);
                        stateKey = FLUID_STATE_KEY;
                    }

                    int color = fluid ? WATER_COLOR : state.getMapColor(null, BlockPos.ZERO).col;
                    // Fluids never take the shape path. A shaped block still marks occupied when
                    // it can occlude, but it skips fillCells.
                    boolean addedShape = !fluid && addShapeBoxes(mesh, level, pos.immutable(), mx, my, mz, state, color, cellsPerBlock);
                    if (state.canOcclude()) {
                        fillOccupied(occupiedKeys, meshWidth, meshHeight, meshDepth, mx, my, mz, cellsPerBlock, stateKey);
                    }
                    if (!addedShape) {
                        fillCells(stateKeys, colors, fluidCells, meshWidth, meshHeight, meshDepth, mx, my, mz, cellsPerBlock, stateKey, color, fluid);
                    }
                }
            }
        }

        mesh.occupied = occupiedKeys;
        mesh.fluidOccupied = fluidOccupiedKeys;
        // No block-state map is passed, so this merge makes only plain colored boxes and fluid
        // boxes.
        mesh.greedyMerge(stateKeys, colors, fluidCells, false);
        return mesh;
    }

    /**
     * Rounds the block offset divided by the cell size to the nearest cell; at cell size 0.25,
     * offset 5 maps to cell 20.
     */
    private static int subCellCoordinate(int blockOffset, float cellSize, ValvoLinBlockEntity.SamplingFix fix) {
        return (int) Math.round(blockOffset / (double) cellSize);
    }

    /**
     * Cells per block edge, rounded and never below 1; cell size 0.25 gives 4 and 0.5 gives 2.
     */
    private static int cellsPerBlock(float cellSize, ValvoLinBlockEntity.SamplingFix fix) {
        return Math.max(1, Math.round(1.0F / cellSize));
    }

    /**
     * Skip test with AUTO sampling, with the map-color rule included.
     */
    public static boolean shouldSkip(BlockState state) {
        return shouldSkipFor(state, ValvoLinBlockEntity.SamplingFix.AUTO);
    }

    /**
     * A state is dropped when it is air, when it is a non-fluid block with an invisible render
     * shape, or when it does not occlude and its map color value is 0. The sampling fix does not
     * change the result.
     */
    public static boolean shouldSkipFor(BlockState state, ValvoLinBlockEntity.SamplingFix samplingFix) {
        return state.isAir()
            || (!hasFluid(state) && state.getRenderShape() == RenderShape.INVISIBLE)
            || (!state.canOcclude() && state.getMapColor(null, BlockPos.ZERO).col == 0);
    }

    /**
     * With textureRender true only the first two rules apply, so a non-occluding block with map
     * color 0 is kept.
     */
    public static boolean shouldSkipFor(BlockState state, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        if (textureRender) {
            return state.isAir() || (!hasFluid(state) && state.getRenderShape() == RenderShape.INVISIBLE);
        }
        return shouldSkipFor(state, samplingFix);
    }

    /**
     * A block counts as fluid whenever its fluid state is non-empty, so a block holding a fluid
     * counts too.
     */
    private static boolean hasFluid(BlockState state) {
        return !state.getFluidState().isEmpty();
    }

    /**
     * Air, fluids, non-occluding blocks and blocks that stop less than the full 15 light levels
     * let the top-layer walk continue below them.
     */
    private static boolean isTopLayerPassThrough(Level level, BlockPos pos, BlockState state) {
        return state.isAir()
            || hasFluid(state)
            || !state.canOcclude()
            || state.getLightBlock(level, pos) < 15;
    }

    /**
     * True when the sky is visible from the block or from the one above it, or when the block has
     * full sky light of 15.
     */
    private static boolean isDirectSkyLit(Level level, BlockPos pos) {
        return level.canSeeSky(pos)
            || level.canSeeSky(pos.above())
            || level.getBrightness(LightLayer.SKY, pos) >= 15;
    }

    /**
     * True when the block or the one above has sky light of at least 5, or when a neighbor on any
     * of the six sides is sun-passable and has at least 5.
     */
    private static boolean isSunTouched(Level level, BlockPos pos, BlockState state) {
        if (hasEnoughSkyLight(level, pos) || hasEnoughSkyLight(level, pos.above())) {
            return true;
        }

        // A separate cursor walks the neighbors, so the caller's position is not moved.
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            neighbor.setWithOffset(pos, direction);
            BlockState neighborState = level.getBlockState(neighbor);
            if (isSunPassable(level, neighbor, neighborState) && hasEnoughSkyLight(level, neighbor)) {
                return true;
            }
        }

        return isTopLayerPassThrough(level, pos, state) && hasEnoughSkyLight(level, pos);
    }

    /**
     * The threshold of 5 is lower than the 15 in isDirectSkyLit, so dim but sky-lit blocks still
     * count as sun-touched.
     */
    private static boolean hasEnoughSkyLight(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) >= 5;
    }

    /**
     * Same test as isTopLayerPassThrough, applied here to neighbors.
     */
    private static boolean isSunPassable(Level level, BlockPos pos, BlockState state) {
        return state.isAir() || hasFluid(state) || !state.canOcclude() || state.getLightBlock(level, pos) < 15;
    }

    /**
     * A fluid, or a non-leaf block that blocks no light, lets the next solid below be kept; leaves
     * never do, even when light passes.
     */
    private static boolean allowsTopLayerSolidThrough(Level level, BlockPos pos, BlockState state) {
        return hasFluid(state) || (!state.is(BlockTags.LEAVES) && state.getLightBlock(level, pos) == 0);
    }

    /**
     * Overload that uses the map-color skip rule.
     */
    private static BlockState sampleCell(SableCompat.ScanContext context, BlockPos.MutableBlockPos pos, int minX, int minY, int minZ, float cellSize, ValvoLinBlockEntity.SamplingFix samplingFix) {
        return sampleCell(context, pos, minX, minY, minZ, cellSize, samplingFix, false);
    }

    /**
     * Picks one representative state for a cell. The block at the cell's lowest corner wins if it
     * is visible or the cell is no bigger than a block. Otherwise the cell is probed for the first
     * visible block; if none is found, the corner block is returned and the caller's skip test
     * drops it.
     */
    private static BlockState sampleCell(SableCompat.ScanContext context, BlockPos.MutableBlockPos pos, int minX, int minY, int minZ, float cellSize, ValvoLinBlockEntity.SamplingFix samplingFix, boolean textureRender) {
        BlockState center = context.reader().getBlockState(pos.set(minX, minY, minZ));
        if (!shouldSkipFor(center, samplingFix, textureRender) || cellSize <= 1.0F) {
            return center;
        }

        // Probe the rest of the cell for the first visible block
        int step = (int) Math.ceil(cellSize);
        // Large cells are probed sparsely with a stride of ceil(cellSize/16): a 2.5-block cell
        // probes all 27 blocks of its 3x3x3 cube, while a 40-block cell steps by 3 for 14 reads
        // per axis.
        int probeStride = Math.max(1, (int) Math.ceil(cellSize / 16.0));
        // y is clamped to the highest buildable layer, so the probe never reads above the build
        // limit.
        int maxY = Math.min(context.level().getMaxBuildHeight() - 1, minY + step - 1);
        // The loops run y, then z, then x, so the lowest layer is searched first.
        for (int y = minY; y <= maxY; y += probeStride) {
            for (int z = minZ; z < minZ + step; z += probeStride) {
                for (int x = minX; x < minX + step; x += probeStride) {
                    BlockState state = context.reader().getBlockState(pos.set(x, y, z));
                    if (!shouldSkipFor(state, samplingFix, textureRender)) {
                        return state;
                    }
                }
            }
        }
        return center;
    }

    /**
     * Overload with one cell per block.
     */
    private static boolean addShapeBoxes(ValvoLinMesh mesh, Level level, BlockPos pos, int gx, int gy, int gz, BlockState state, int color) {
        return addShapeBoxes(mesh, level, pos, gx, gy, gz, state, color, 1);
    }

    /**
     * Uses the block's outline shape with an empty collision context. It returns false for an
     * empty shape or a single near-full cube, so the caller treats the block as an ordinary cell.
     * Otherwise it adds one oriented box per shape AABB and returns true.
     */
    private static boolean addShapeBoxes(ValvoLinMesh mesh, Level level, BlockPos pos, int gx, int gy, int gz, BlockState state, int color, int cellsPerBlock) {
        VoxelShape shape = state.getShape(level, pos, CollisionContext.empty());
        List<AABB> shapeBoxes = shape.toAabbs();
        if (shapeBoxes.isEmpty() || isFullBlock(shapeBoxes)) {
            return false;
        }
        for (AABB box : shapeBoxes) {
            addShapeBox(mesh, gx, gy, gz, box, color, cellsPerBlock);
        }
        return true;
    }

    private static boolean isFullBlock(List<AABB> shapeBoxes) {
        // Shapes made of several boxes never count as full, even when together they fill the
        // block.
        if (shapeBoxes.size() != 1) {
            return false;
        }
        AABB box = shapeBoxes.get(0);
        // A 0.001 tolerance absorbs floating error in shape bounds.
        return box.minX <= 0.001 && box.minY <= 0.001 && box.minZ <= 0.001
            && box.maxX >= 0.999 && box.maxY >= 0.999 && box.maxZ >= 0.999;
    }

    /**
     * Overload with one cell per block.
     */
    private static void addShapeBox(ValvoLinMesh mesh, int gx, int gy, int gz, AABB box, int color) {
        addShapeBox(mesh, gx, gy, gz, box, color, 1);
    }

    /**
     * Writes the eight corners of the AABB in grid units, with x varying fastest, then z, then y,
     * so corner k has dx = k&1, dz = (k>>1)&1 and dy = k>>2. Example: a bottom half-slab at gy 6
     * with cellsPerBlock 2 spans y 6.0 to 7.0.
     */
    private static void addShapeBox(ValvoLinMesh mesh, int gx, int gy, int gz, AABB box, int color, int cellsPerBlock) {
        float[] vertices = new float[24];
        int i = 0;
        for (int dy = 0; dy <= 1; dy++) {
            for (int dz = 0; dz <= 1; dz++) {
                for (int dx = 0; dx <= 1; dx++) {
                    vertices[i++] = (float) (gx + (dx == 0 ? box.minX : box.maxX) * cellsPerBlock);
                    vertices[i++] = (float) (gy + (dy == 0 ? box.minY : box.maxY) * cellsPerBlock);
                    vertices[i++] = (float) (gz + (dz == 0 ? box.minZ : box.maxZ) * cellsPerBlock);
                }
            }
        }
        mesh.addOrientedBox(vertices, color);
    }

    /**
     * Keeps only candidates with at least one side touching exterior air, so blocks sealed inside
     * solids are not drawn; occupied must already be set.
     */
    private void addVisibleTexturedBlocks(List<TexturedBlock> candidates) {
        boolean[] exteriorAir = exteriorAirCells();
        for (TexturedBlock block : candidates) {
            if (hasExteriorExposedFace(block.x(), block.y(), block.z(), exteriorAir)) {
                texturedBlocks.add(block);
            }
        }
    }

    /**
     * Checks the six face neighbors; one open side is enough.
     */
    private boolean hasExteriorExposedFace(int x, int y, int z, boolean[] exteriorAir) {
        return isExteriorAir(x + 1, y, z, exteriorAir)
            || isExteriorAir(x - 1, y, z, exteriorAir)
            || isExteriorAir(x, y + 1, z, exteriorAir)
            || isExteriorAir(x, y - 1, z, exteriorAir)
            || isExteriorAir(x, y, z + 1, exteriorAir)
            || isExteriorAir(x, y, z - 1, exteriorAir);
    }

    /**
     * Cells outside the grid count as exterior, so a block on the grid edge is always exposed.
     */
    private boolean isExteriorAir(int x, int y, int z, boolean[] exteriorAir) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) {
            return true;
        }
        return exteriorAir[index(x, y, z)];
    }

    // Flood fill from the mesh boundary through unoccupied cells
    private boolean[] exteriorAirCells() {
        // Any cell whose block did not mark occupied, such as a non-occluding block, lets the fill
        // pass, so blocks behind it can still count as exposed.
        boolean[] exteriorAir = new boolean[width * height * depth];
        ArrayDeque<Integer> queue = new ArrayDeque<>();

        // Edge and corner cells are offered more than once; the visited check in
        // enqueueExteriorAir keeps each one to a single queue entry.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                enqueueExteriorAir(x, 0, z, exteriorAir, queue);
                enqueueExteriorAir(x, height - 1, z, exteriorAir, queue);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                enqueueExteriorAir(0, y, z, exteriorAir, queue);
                enqueueExteriorAir(width - 1, y, z, exteriorAir, queue);
            }
            for (int x = 0; x < width; x++) {
                enqueueExteriorAir(x, y, 0, exteriorAir, queue);
                enqueueExteriorAir(x, y, depth - 1, exteriorAir, queue);
            }
        }

        while (!queue.isEmpty()) {
            int current = queue.removeFirst();
            // Decodes the flat index back to x, y and z. Example with width 4 and depth 3: index
            // 29 gives y 2, remainder 5, z 1 and x 1, and (2*3+1)*4+1 is 29.
            int y = current / (width * depth);
            int remainder = current - y * width * depth;
            int z = remainder / width;
            int x = remainder - z * width;
            enqueueExteriorAir(x + 1, y, z, exteriorAir, queue);
            enqueueExteriorAir(x - 1, y, z, exteriorAir, queue);
            enqueueExteriorAir(x, y + 1, z, exteriorAir, queue);
            enqueueExteriorAir(x, y - 1, z, exteriorAir, queue);
            enqueueExteriorAir(x, y, z + 1, exteriorAir, queue);
            enqueueExteriorAir(x, y, z - 1, exteriorAir, queue);
        }

        return exteriorAir;
    }

    /**
     * Rejects out-of-grid and occupied cells; marking the cell before queuing it keeps duplicates
     * out of the queue.
     */
    private void enqueueExteriorAir(int x, int y, int z, boolean[] exteriorAir, ArrayDeque<Integer> queue) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth || isOccupied(x, y, z)) {
            return;
        }
        int index = index(x, y, z);
        if (exteriorAir[index]) {
            return;
        }
        exteriorAir[index] = true;
        queue.addLast(index);
    }

    // Grows the cell size by whole tenths, rounded so that 1.0 comes out exact, until the grid fits within the cell budget
    private static float chooseEffectiveCellSize(int scanSize, int scanHeight, float requestedCellSize) {
        // Example: scanSize and height of 256 at a requested 1.0 give 16,777,216 cells. The loop
        // tries 1.1, 1.2 and so on until 1.6 gives 160 cells per axis, 4,096,000 in all, which is
        // within the limit. Any result other than exactly 1.0 rules out the 1.0-only shape and
        // texture paths.
        float cellSize = requestedCellSize;
        while (cellCount(scanSize, scanHeight, cellSize) > MAX_SCAN_CELLS) {
            cellSize = Math.round(cellSize * 10.0F + 1.0F) / 10.0F;
        }
        return cellSize;
    }

    /**
     * Counts in long so large scans cannot overflow int; width is squared because depth always
     * equals width.
     */
    private static long cellCount(int scanSize, int scanHeight, float cellSize) {
        long width = Math.max(1L, (long) Math.ceil(scanSize / cellSize));
        long height = Math.max(1L, (long) Math.ceil(scanHeight / cellSize));
        return width * height * width;
    }

    /**
     * Writes a cube of size cells per axis starting at (x, y, z), clipped to the grid on both
     * sides, so a block near an edge fills only the cells that exist.
     */
    private static void fillCells(int[] stateKeys, int[] colors, boolean[] fluidCells, int width, int height, int depth, int x, int y, int z, int size, int stateKey, int color, boolean fluid) {
        int maxX = Math.min(width, x + size);
        int maxY = Math.min(height, y + size);
        int maxZ = Math.min(depth, z + size);

        for (int yy = Math.max(0, y); yy < maxY; yy++) {
            for (int zz = Math.max(0, z); zz < maxZ; zz++) {
                for (int xx = Math.max(0, x); xx < maxX; xx++) {
                    int index = index(xx, yy, zz, width, depth);
                    stateKeys[index] = stateKey;
                    colors[index] = color;
                    fluidCells[index] = fluid;
                }
            }
        }
    }

    /**
     * Same clipped cube fill, for an occupied array only.
     */
    private static void fillOccupied(int[] occupiedKeys, int width, int height, int depth, int x, int y, int z, int size, int stateKey) {
        int maxX = Math.min(width, x + size);
        int maxY = Math.min(height, y + size);
        int maxZ = Math.min(depth, z + size);

        for (int yy = Math.max(0, y); yy < maxY; yy++) {
            for (int zz = Math.max(0, z); zz < maxZ; zz++) {
                for (int xx = Math.max(0, x); xx < maxX; xx++) {
                    occupiedKeys[index(xx, yy, zz, width, depth)] = stateKey;
                }
            }
        }
    }

    private void greedyMerge(int[] stateKeys, int[] colors, boolean[] fluidCells, boolean fluidsOnly) {
        greedyMerge(stateKeys, colors, fluidCells, fluidsOnly, ValvoLinBlockEntity.TextureMode.OFF, Map.of());
    }

    /**
     * Walks cells in index order: x fastest, then z, then y. From each unused nonzero cell it
     * grows a box along x, then adds whole rows along z, then whole layers along y; each step
     * needs the same key, the same fluid flag and unused cells. Example: six stone cells in a
     * 3-wide, 2-deep patch at one height become one box of width 3, depth 2 and height 1.
     */
    private void greedyMerge(int[] stateKeys, int[] colors, boolean[] fluidCells, boolean fluidsOnly, ValvoLinBlockEntity.TextureMode textureMode, Map<Integer, BlockState> idBlockStates) {
        boolean[] used = new boolean[stateKeys.length];

        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    int startIndex = index(x, y, z);
                    int key = stateKeys[startIndex];
                    // Key 0 marks an empty cell, and a used cell already belongs to an earlier
                    // box.
                    if (key == 0 || used[startIndex]) {
                        continue;
                    }

                    boolean fluid = fluidCells[startIndex];
                    // In fluids-only mode, non-fluid cells are never merged, which is how the
                    // textured fills keep solids out of the box lists.
                    if (fluidsOnly && !fluid) {
                        continue;
                    }

                    int boxWidth = 1;
                    while (x + boxWidth < width && canMergeLine(stateKeys, used, fluidCells, key, fluid, x, y, z, boxWidth)) {
                        boxWidth++;
                    }

                    int boxDepth = 1;
                    while (z + boxDepth < depth && canMergeLayerRow(stateKeys, used, fluidCells, key, fluid, x, y, z, boxWidth, boxDepth)) {
                        boxDepth++;
                    }

                    int boxHeight = 1;
                    while (y + boxHeight < height && canMergeLayer(stateKeys, used, fluidCells, key, fluid, x, y, z, boxWidth, boxHeight, boxDepth)) {
                        boxHeight++;
                    }

                    markUsed(used, x, y, z, boxWidth, boxHeight, boxDepth);
                    // The start cell's color stands for the whole box, since all its cells share
                    // one key.
                    Box box = new Box(x, y, z, boxWidth, boxHeight, boxDepth, colors[startIndex]);
                    if (fluid) {
                        fluidBoxes.add(box);
                    } else if (textureMode == ValvoLinBlockEntity.TextureMode.TILED || textureMode == ValvoLinBlockEntity.TextureMode.STRETCHED) {
                        BlockState state = idBlockStates.get(key);
                        if (state != null) {
                            // The tint position is the world block containing the box's lowest
                            // corner.
                            BlockPos tintPos = BlockPos.containing(minX + x * cellSize, minY + y * cellSize, minZ + z * cellSize);
                            texturedBoxes.add(new TexturedBox(box, state, tintPos, textureMode));
                        }
                    } else if (!fluidsOnly) {
                        boxes.add(box);
                    }
                }
            }
        }
    }

    /**
     * Tests the single cell offsetX along the row; the caller checks the grid bound first.
     */
    private boolean canMergeLine(int[] stateKeys, boolean[] used, boolean[] fluidCells, int key, boolean fluid, int x, int y, int z, int offsetX) {
        int i = index(x + offsetX, y, z);
        return stateKeys[i] == key && !used[i] && fluidCells[i] == fluid;
    }

    /**
     * Tests a full-width row at z + offsetZ; any mismatch stops the box from growing in z.
     */
    private boolean canMergeLayerRow(int[] stateKeys, boolean[] used, boolean[] fluidCells, int key, boolean fluid, int x, int y, int z, int boxWidth, int offsetZ) {
        for (int dx = 0; dx < boxWidth; dx++) {
            int i = index(x + dx, y, z + offsetZ);
            if (stateKeys[i] != key || used[i] || fluidCells[i] != fluid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the whole width-by-depth layer at y + offsetY.
     */
    private boolean canMergeLayer(int[] stateKeys, boolean[] used, boolean[] fluidCells, int key, boolean fluid, int x, int y, int z, int boxWidth, int offsetY, int boxDepth) {
        for (int dz = 0; dz < boxDepth; dz++) {
            for (int dx = 0; dx < boxWidth; dx++) {
                int i = index(x + dx, y + offsetY, z + dz);
                if (stateKeys[i] != key || used[i] || fluidCells[i] != fluid) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks every cell of the chosen box, so later start cells skip it.
     */
    private void markUsed(boolean[] used, int x, int y, int z, int boxWidth, int boxHeight, int boxDepth) {
        for (int dy = 0; dy < boxHeight; dy++) {
            for (int dz = 0; dz < boxDepth; dz++) {
                for (int dx = 0; dx < boxWidth; dx++) {
                    used[index(x + dx, y + dy, z + dz)] = true;
                }
            }
        }
    }

    /**
     * Uses this mesh's own width and depth.
     */
    private int index(int x, int y, int z) {
        return index(x, y, z, width, depth);
    }

    /**
     * Flat layout with x fastest, then z, then y; with width 4 and depth 3, cell (1, 2, 1) sits at
     * (2*3+1)*4+1 = 29.
     */
    private static int index(int x, int y, int z, int width, int depth) {
        return (y * depth + z) * width + x;
    }

    /**
     * The list itself is returned, so callers see later additions and changes made through it.
     */
    public List<Box> boxes() {
        return boxes;
    }

    public List<Box> fluidBoxes() {
        return fluidBoxes;
    }

    public List<OrientedBox> orientedBoxes() {
        return orientedBoxes;
    }

    public List<OrientedBox> orientedFluidBoxes() {
        return orientedFluidBoxes;
    }

    public List<TexturedBlock> texturedBlocks() {
        return texturedBlocks;
    }

    public List<TexturedBox> texturedBoxes() {
        return texturedBoxes;
    }

    public List<OrientedTexturedBlock> orientedTexturedBlocks() {
        return orientedTexturedBlocks;
    }

    /**
     * Appends an eight-corner box in grid units, as addShapeBox writes it.
     */
    public void addOrientedBox(float[] vertices, int color) {
        orientedBoxes.add(new OrientedBox(vertices, color));
    }

    /**
     * States holding a fluid become water-colored oriented boxes instead of textured ones.
     */
    public void addOrientedTexturedBlock(float[] vertices, BlockState state, BlockPos tintPos) {
        if (hasFluid(state)) {
            orientedFluidBoxes.add(new OrientedBox(vertices, WATER_COLOR));
            return;
        }
        orientedTexturedBlocks.add(new OrientedTexturedBlock(vertices, state, tintPos));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    /**
     * The center block's midpoint in grid units; center x 100 with minX 84 and cell size 2 gives
     * (16+0.5)/2 = 8.25.
     */
    public float centerLocalX() {
        return (centerX - minX + 0.5F) / cellSize;
    }

    public float centerLocalY() {
        return (centerY - minY + 0.5F) / cellSize;
    }

    public float centerLocalZ() {
        return (centerZ - minZ + 0.5F) / cellSize;
    }

    public int depth() {
        return depth;
    }

    /**
     * Cell size rounded to whole blocks and never below 1: 0.5 gives 1, 1.4 gives 1 and 1.6 gives
     * 2.
     */
    public int step() {
        return Math.max(1, Math.round(cellSize));
    }

    public float cellSize() {
        return cellSize;
    }

    /**
     * A face is exposed when the one-cell slab just beyond it has no occupied cell or lies outside
     * the grid. Cells that never set occupied, such as non-occluding blocks, do not hide faces.
     * Example: for a box at x 2 with width 3, EAST tests the cells at x 5 across the box's height
     * and depth.
     */
    public boolean isFaceExposed(Box box, Face face) {
        return switch (face) {
            case UP -> isAreaEmpty(box.x, box.y + box.height, box.z, box.width, 1, box.depth);
            case DOWN -> isAreaEmpty(box.x, box.y - 1, box.z, box.width, 1, box.depth);
            case NORTH -> isAreaEmpty(box.x, box.y, box.z - 1, box.width, box.height, 1);
            case SOUTH -> isAreaEmpty(box.x, box.y, box.z + box.depth, box.width, box.height, 1);
            case WEST -> isAreaEmpty(box.x - 1, box.y, box.z, 1, box.height, box.depth);
            case EAST -> isAreaEmpty(box.x + box.width, box.y, box.z, 1, box.height, box.depth);
        };
    }

    /**
     * Outside the grid, and before any array is assigned, every cell reads as unoccupied.
     */
    public boolean isOccupied(int x, int y, int z) {
        if (occupied == null) {
            return false;
        }
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) {
            return false;
        }
        return occupied[index(x, y, z)] != 0;
    }

    /**
     * Same rules, applied to the fluid array.
     */
    public boolean isFluidOccupied(int x, int y, int z) {
        if (fluidOccupied == null) {
            return false;
        }
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) {
            return false;
        }
        return fluidOccupied[index(x, y, z)] != 0;
    }

    /**
     * True for every mode except OFF, including the top-layer and sun-touched modes.
     */
    public boolean textureRender() {
        return textureMode != ValvoLinBlockEntity.TextureMode.OFF;
    }

    public ValvoLinBlockEntity.TextureMode textureMode() {
        return textureMode;
    }

    /**
     * Returns true as soon as a coordinate leaves the grid, so a slab at or past the edge counts
     * as empty.
     */
    private boolean isAreaEmpty(int x, int y, int z, int areaWidth, int areaHeight, int areaDepth) {
        for (int dy = 0; dy < areaHeight; dy++) {
            int yy = y + dy;
            if (yy < 0 || yy >= height) {
                return true;
            }
            for (int dz = 0; dz < areaDepth; dz++) {
                int zz = z + dz;
                if (zz < 0 || zz >= depth) {
                    return true;
                }
                for (int dx = 0; dx < areaWidth; dx++) {
                    int xx = x + dx;
                    if (xx < 0 || xx >= width) {
                        return true;
                    }
                    if (occupied[index(xx, yy, zz)] != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Axis-aligned run of cells in grid units, with a map color or the water color.
     */
    public record Box(int x, int y, int z, int width, int height, int depth, int color) {
    }

    /**
     * 24 floats holding eight xyz corners in grid units, in addShapeBox's order when made there.
     */
    public record OrientedBox(float[] vertices, int color) {
    }

    /**
     * A single grid cell to draw with its block state's textures.
     */
    public record TexturedBlock(int x, int y, int z, BlockState state) {
    }

    /**
     * A merged box drawn with the state's textures, tinted at tintPos, carrying the TILED or
     * STRETCHED mode it was merged under.
     */
    public record TexturedBox(Box box, BlockState state, BlockPos tintPos, ValvoLinBlockEntity.TextureMode textureMode) {
    }

    /**
     * Oriented corners paired with the state to texture and a tint position.
     */
    public record OrientedTexturedBlock(float[] vertices, BlockState state, BlockPos tintPos) {
    }

    /**
     * Face directions as isFaceExposed reads them: UP is +y, DOWN is -y, NORTH is -z, SOUTH is +z,
     * WEST is -x and EAST is +x.
     */
    public enum Face {
        UP,
        DOWN,
        NORTH,
        SOUTH,
        WEST,
        EAST
    }
}
