/*
 * Builds colour and textured meshes straight from the client level, with no rendering, after
 * placing blocks on the server, and checks the resulting boxes, cells and scan bounds. Each test
 * starts a fresh host, so blocks set by one test never reach another. The set helper writes to the
 * server level while build reads the client level, so every assertion depends on the server's
 * changes having reached the client first. Cell coordinates in the assertions follow the class
 * comment's mapping: add 8 to x and z and subtract 60 from y.
 */
package dev.valvolin.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvolin.TestHost;
import dev.valvolin.ValvoLinBlockEntity.RenderMode;
import dev.valvolin.ValvoLinBlockEntity.SamplingFix;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.client.mesh.ValvoLinMesh;
import dev.valvolin.client.mesh.ValvoLinMesh.Box;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Mesh rules on a 16-wide, 8-high scan around (0, 64, 0): cell (8, 0, 8) is block (0, 60, 0). */
class HologramMeshRulesTest {
    private static final BlockPos CENTRE = new BlockPos(0, 64, 0);
    private static final int STONE = 0x707070;
    private Host host;

    @BeforeEach
    void start() {
        // The player stands at y 90, above every block these tests place.
        this.host = TestHost.start(0.5D, 90.0D, 0.5D, 0.0F);
    }

    private void set(int x, int y, int z, Block block) {
        this.host.serverLevel.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    /**
     * Passes the centre for both centre arguments and always uses grid render mode with automatic
     * sampling, so only the texture mode, size and height vary between builds.
     */
    private ValvoLinMesh build(BlockPos centre, int size, int height, TextureMode mode) {
        return ValvoLinMesh.build(this.host.clientLevel, centre, centre, size, height, 10, RenderMode.GRID, SamplingFix.AUTO, mode);
    }

    private ValvoLinMesh build(TextureMode mode) {
        return this.build(CENTRE, 16, 8, mode);
    }

    /**
     * Turns each textured block into an "x,y,z" string, so cell sets compare against Set.of
     * literals regardless of order.
     */
    private static Set<String> cells(ValvoLinMesh mesh) {
        return mesh.texturedBlocks().stream().map(block -> block.x() + "," + block.y() + "," + block.z()).collect(Collectors.toSet());
    }

    @Test
    void colourMeshMergesBoxesKeepsShapesAndWaterAndSkipsBlocksWithoutMapColour() {
        // Traced through the mapping: the stone at (0..1, 60..61, 0..1) becomes one merged 2x2x2
        // box at cell (8,0,8), the dirt at (0,62,0) is cell (8,2,8), the slab at (3,60,0) is cell
        // (11,0,8), the two waters merge into a 2-wide fluid box at (11,0,10), the glass at
        // (5,60,0) gets no box and the leaves at (5,60,2) get one at (13,0,10).
        TestHost.fill(this.host.serverLevel, new BlockPos(0, 60, 0), new BlockPos(1, 61, 1), Blocks.STONE);
        this.set(0, 62, 0, Blocks.DIRT);
        this.set(3, 60, 0, Blocks.STONE_SLAB);
        this.set(3, 60, 2, Blocks.WATER);
        this.set(4, 60, 2, Blocks.WATER);
        this.set(5, 60, 0, Blocks.GLASS);
        this.set(5, 60, 2, Blocks.OAK_LEAVES);
        ValvoLinMesh mesh = this.build(TextureMode.OFF);

        assertEquals(List.of(new Box(8, 0, 8, 2, 2, 2, STONE), new Box(13, 0, 10, 1, 1, 1, 0x007C00), new Box(8, 2, 8, 1, 1, 1, 0x976D4D)), mesh.boxes());
        assertEquals(List.of(new Box(11, 0, 10, 2, 1, 1, ValvoLinMesh.WATER_COLOR)), mesh.fluidBoxes());
        // The dirt's cell counts as occupied, while the leaves' and the water's cells do not,
        // although both are drawn.
        assertTrue(mesh.isOccupied(8, 2, 8) && !mesh.isOccupied(13, 0, 10) && !mesh.isOccupied(11, 0, 10));
        assertEquals(1, mesh.orientedBoxes().size());
        // The slab is an oriented box of eight corners, three floats each, with x changing
        // fastest, then z, then y; its top corners sit at 0.5, half a cell up.
        assertArrayEquals(new float[] {11, 0, 8, 12, 0, 8, 11, 0, 9, 12, 0, 9, 11, 0.5F, 8, 12, 0.5F, 8, 11, 0.5F, 9, 12, 0.5F, 9},
            mesh.orientedBoxes().get(0).vertices());
        assertEquals(STONE, mesh.orientedBoxes().get(0).color());
    }

    @Test
    void eachTextureModeKeepsItsBlocks() {
        TestHost.fill(this.host.serverLevel, new BlockPos(0, 60, 0), new BlockPos(2, 62, 2), Blocks.STONE);
        // Only the cube's centre has no face on outside air; its bottom centre also gets no sky light
        ValvoLinMesh perBlock = this.build(TextureMode.PER_BLOCK);
        // The 3x3x3 cube covers cells 8..10 on x and z and 0..2 on y: 27 blocks less the hidden
        // centre leaves 26.
        assertEquals(26, cells(perBlock).size());
        assertTrue(!cells(perBlock).contains("9,1,9") && perBlock.boxes().isEmpty());
        ValvoLinMesh sunTouched = this.build(TextureMode.SUN_TOUCHED);
        assertEquals(25, cells(sunTouched).size());
        assertTrue(!cells(sunTouched).contains("9,1,9") && !cells(sunTouched).contains("9,0,9"));
        // Top layer keeps only the cube's y 2 row, merged into one 3x1x3 colour box.
        assertEquals(List.of(new Box(8, 2, 8, 3, 1, 3, STONE)), this.build(TextureMode.TOP_LAYER).boxes());
        // Tiled and stretched modes merge the whole cube into one textured box that records the
        // block state and the block (0,60,0) at its origin corner, and they leave the colour and
        // per-block lists empty.
        for (TextureMode mode : List.of(TextureMode.TILED, TextureMode.STRETCHED)) {
            ValvoLinMesh merged = this.build(mode);
            assertEquals(List.of(new ValvoLinMesh.TexturedBox(new Box(8, 0, 8, 3, 3, 3, STONE), Blocks.STONE.defaultBlockState(), new BlockPos(0, 60, 0), mode)),
                merged.texturedBoxes());
            assertTrue(merged.boxes().isEmpty() && merged.texturedBlocks().isEmpty());
        }
    }

    @Test
    void topLayerLooksThroughLeavesWaterAndGlassUnderOpenSky() {
        // Each column pairs a see-through or covering block with what lies under it: leaves and
        // glass under open sky are kept together with the block below, the water becomes a fluid
        // box at (12,2,10) while the dirt under it is textured and the stone under that is not,
        // and the stone at y 63 hides the dirt at y 61 across the air gap.
        this.set(4, 62, 0, Blocks.OAK_LEAVES);
        this.set(4, 61, 0, Blocks.STONE);
        this.set(4, 62, 2, Blocks.WATER);
        this.set(4, 61, 2, Blocks.DIRT);
        this.set(4, 60, 2, Blocks.STONE);
        this.set(6, 62, 0, Blocks.GLASS);
        this.set(6, 61, 0, Blocks.OAK_PLANKS);
        this.set(6, 63, 2, Blocks.STONE);
        this.set(6, 61, 2, Blocks.DIRT);
        ValvoLinMesh mesh = this.build(TextureMode.TOP_LAYER_TEXTURED);

        assertEquals(Set.of("12,2,8", "12,1,8", "12,1,10", "14,2,8", "14,1,8", "14,3,10"), cells(mesh));
        assertEquals(List.of(new Box(12, 2, 10, 1, 1, 1, ValvoLinMesh.WATER_COLOR)), mesh.fluidBoxes());
    }

    @Test
    void scanHeightIsAutoOrExplicitWithinTheBuildHeightAndBigScansGrowTheCells() {
        // Height 0 means automatic: the scan runs from 60 to 67, eight rows around y 64.
        ValvoLinMesh auto = this.build(CENTRE, 8, 0, TextureMode.OFF);
        assertEquals(60, auto.minY());
        assertEquals(8, auto.height());
        // An explicit height of 4 centres on 64 as rows 62..65.
        ValvoLinMesh explicit = this.build(CENTRE, 8, 4, TextureMode.OFF);
        assertEquals(62, explicit.minY());
        assertEquals(4, explicit.height());
        // Centred at 318 with height 64 the scan starts at 318 - 32 = 286 and is cut at the top,
        // so 286 + 34 reaches 320.
        ValvoLinMesh top = this.build(new BlockPos(0, 318, 0), 8, 64, TextureMode.OFF);
        assertEquals(286, top.minY());
        assertEquals(34, top.height());

        BlockPos far = new BlockPos(5000, 64, 5000);
        // 161 cubed is 4,173,281 cells, within the 4,194,304 limit checked below, so cells stay
        // one block; 162 x 162 x 161 is 4,225,284, over it, so the cell grows to 1.1 blocks.
        assertEquals(1.0F, this.build(far, 161, 161, TextureMode.OFF).cellSize());
        ValvoLinMesh grown = this.build(far, 162, 161, TextureMode.OFF);
        assertEquals(1.1F, grown.cellSize(), 1.0E-4F);
        assertTrue((long) grown.width() * grown.height() * grown.depth() <= 4194304L);
    }
}
