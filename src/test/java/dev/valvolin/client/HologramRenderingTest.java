/*
 * Renders a holo map placed at (0, 64, 0) facing south and scanning 8 blocks through the host's
 * recording buffer, and checks vertex counts, colours, alpha and positions per render type. Each
 * test changes blocks or map settings through the server-side block entity, then draws through the
 * client-side one. frame() renders once to start mesh builds, waits for them and renders again,
 * while a bare renderFrame shows what is drawn before any rebuild. Tests that change static
 * config, the game clock or the fps save the old values first and restore them in finally, since
 * those outlive the host each test starts.
 */
package dev.valvolin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvolin.TestHost;
import dev.valvolin.ValvoLinBlock;
import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.ValvoLinSharedPolicy;
import dev.valvolin.client.config.ValvoLinEntityConfig;
import dev.valvolin.client.mesh.ValvoLinMesh;

import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.RecordingBuffer;
import standin.RecordingBuffer.Vertex;

class HologramRenderingTest {
    /**
     * Render type holding colour hologram quads; at full opacity they move to a separate opaque
     * type.
     */
    private static final String HOLO = "valvolin_hologram_quads";
    /**
     * Textured hologram blocks are recorded under the translucent render type.
     */
    private static final String TEXTURED = "translucent";
    private static final BlockPos MAP = new BlockPos(0, 64, 0);
    private static final int STONE = 0x707070;
    private Host host;
    private ValvoLinBlockEntity map;
    private ValvoLinBlockEntity client;

    @BeforeEach
    void start() {
        // Stands 6.5 blocks south of the map, facing north toward it.
        this.host = TestHost.start(0.5D, 64.0D, 6.5D, 180.0F);
        this.map = TestHost.placeHoloMap(this.host, MAP, Direction.SOUTH);
        this.map.setScanSize(8);
        this.client = TestHost.clientMap(this.host, MAP);
    }

    private void set(int x, int y, int z, Block block) {
        this.host.serverLevel.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    private RecordingBuffer frame() {
        return TestHost.renderBuilt(this.host, this.client);
    }

    /**
     * Keeps only the vertices of one render type whose colour matches exactly; each quad is four
     * vertices, so expected sizes are quad counts times 4.
     */
    private static List<Vertex> coloured(RecordingBuffer frame, String type, int rgb) {
        return frame.vertices(type).stream().filter(vertex -> vertex.rgb() == rgb).toList();
    }

    @Test
    void holoMapDrawsTheTerrainAroundItInMapColours() {
        TestHost.fill(this.host.serverLevel, new BlockPos(-1, 60, -1), new BlockPos(0, 61, 0), Blocks.STONE);
        this.set(-1, 62, -1, Blocks.DIRT);
        this.set(2, 60, 1, Blocks.STONE_SLAB);
        this.set(2, 60, -2, Blocks.WATER);
        // The first frame only starts the build, so nothing is drawn until the task is joined and
        // a second frame renders.
        assertEquals(0, this.host.renderFrame().totalQuads());
        this.client.meshBuildTask().join();
        RecordingBuffer frame = this.host.renderFrame();

        // 23 exposed unit faces of the 2x2x2 stone cube under one dirt block, and the slab's six
        assertEquals((23 + 6) * 4, coloured(frame, HOLO, STONE).size());
        // The dirt on top shows five faces; its bottom face is against the stone.
        assertEquals(5 * 4, coloured(frame, HOLO, 0x976D4D).size());
        List<Vertex> water = coloured(frame, HOLO, ValvoLinMesh.WATER_COLOR);
        // At the starting opacity, water is drawn at alpha 0.28 and terrain at 0.7.
        assertTrue(!water.isEmpty() && water.stream().allMatch(vertex -> vertex.alpha == 0.28F));
        assertTrue(coloured(frame, HOLO, STONE).stream().allMatch(vertex -> vertex.alpha == 0.7F));

        // At 100 percent opacity the same 29 stone faces leave the translucent hologram type for
        // the opaque one, at alpha 1.
        this.map.setOpacityPercent(100);
        frame = this.frame();
        assertEquals(0, frame.quads(HOLO));
        assertTrue(coloured(frame, "valvolin_opaque_hologram_quads", STONE).stream().allMatch(vertex -> vertex.alpha == 1.0F));
        assertEquals((23 + 6) * 4, coloured(frame, "valvolin_opaque_hologram_quads", STONE).size());
    }

    private static float widestQuad(RecordingBuffer frame, int rgb) {
        // Takes the colour-filtered textured vertices four at a time as one quad and returns the
        // largest x extent of any quad, which tells one-block tiles from stretched regions.
        List<Vertex> vertices = coloured(frame, TEXTURED, rgb);
        float widest = 0.0F;
        for (int i = 0; i < vertices.size(); i += 4) {
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (Vertex vertex : vertices.subList(i, i + 4)) {
                min = Math.min(min, vertex.x);
                max = Math.max(max, vertex.x);
            }
            widest = Math.max(widest, max - min);
        }
        return widest;
    }

    @Test
    void texturedModesDrawBlockTexturesOnTheTranslucentLayer() {
        TestHost.fill(this.host.serverLevel, new BlockPos(-1, 60, 0), new BlockPos(1, 60, 0), Blocks.GRASS_BLOCK);
        int grass = 0x91BD59;
        // Three grass blocks in a row give 18 faces, less the four where neighbours touch, so
        // per-block mode draws 14 quads.
        this.map.setTextureMode(TextureMode.PER_BLOCK);
        RecordingBuffer frame = this.frame();
        assertEquals(0, frame.quads(HOLO));
        assertEquals(14 * 4, coloured(frame, TEXTURED, grass).size());
        this.map.setTextureMode(TextureMode.TILED);
        frame = this.frame();
        // Tiled quads span one block, 0.375 at this scale; stretched mode draws the row as one box
        // of six quads, 3 x 0.375 = 1.125 wide.
        assertEquals(0.375F, widestQuad(frame, grass), 1.0E-4F);
        this.map.setTextureMode(TextureMode.STRETCHED);
        frame = this.frame();
        assertEquals(6 * 4, coloured(frame, TEXTURED, grass).size());
        assertEquals(1.125F, widestQuad(frame, grass), 1.0E-4F);

        // The forced mode is static and shared by every test, so the old value is kept and put
        // back in finally.
        TextureMode forced = ValvoLinEntityConfig.forcedTextureMode();
        this.map.setTextureMode(TextureMode.OFF);
        try {
            ValvoLinEntityConfig.setForcedTextureMode(TextureMode.PER_BLOCK);
            // A forced per-block mode overrides the map's own OFF mode and gives the same 14
            // quads.
            assertEquals(14 * 4, coloured(this.frame(), TEXTURED, grass).size());
        } finally {
            ValvoLinEntityConfig.setForcedTextureMode(forced);
        }
    }

    private void assertStoneAt(float x, float z) {
        // The average over all stone vertices is the centre of the single stone cube; with no
        // stone, the 99 fallback fails the check.
        List<Vertex> stone = coloured(this.frame(), HOLO, STONE);
        // The map's own cell is drawn 1.15 above its block, seen from the eyes at (0.5, 65.62, 6.5)
        assertEquals(x, (float) stone.stream().mapToDouble(vertex -> vertex.x).average().orElse(99.0D), 1.0E-3F);
        // Vertically: the block base at y 64 plus 1.15, less the eye height 65.62, gives -0.47.
        assertEquals(-0.47F, (float) stone.stream().mapToDouble(vertex -> vertex.y).average().orElse(99.0D), 1.0E-3F);
        // Positions are relative to the eyes at z 6.5, and the map's block centre at z 0.5 is 6
        // blocks north of them, hence z - 6; on x the eyes and the block centre both sit at 0.5,
        // so x needs no shift.
        assertEquals(z - 6.0F, (float) stone.stream().mapToDouble(vertex -> vertex.z).average().orElse(99.0D), 1.0E-3F);
    }

    @Test
    void hologramTurnsWithTheBlockOrTheNorthLockAndMovesByItsOffsets() {
        // The stone two blocks east of the map lands 2 x 0.375 = 0.75 east of centre while the map
        // faces south.
        this.set(2, 64, 0, Blocks.STONE);
        this.assertStoneAt(0.75F, 0.0F);
        this.host.serverLevel.setBlock(MAP, this.host.serverLevel.getBlockState(MAP).setValue(ValvoLinBlock.FACING, Direction.EAST), 3);
        // Facing east turns that east offset to the north, to z -0.75.
        this.assertStoneAt(0.0F, -0.75F);
        this.map.setRotationMode(ValvoLinBlockEntity.RotationMode.NORTH);
        // The north lock ignores the block's facing and restores the south-facing layout.
        this.assertStoneAt(0.75F, 0.0F);
        this.map.setRotationMode(ValvoLinBlockEntity.RotationMode.BLOCK);
        this.map.setOffsets(1.0F, 0.0F, 0.0F);
        // In block offset mode the x offset of 1 turns with the facing as well, moving the
        // hologram one more block north; world mode applies it along world x instead.
        this.assertStoneAt(0.0F, -1.75F);
        this.map.setOffsetMode(ValvoLinBlockEntity.OffsetMode.WORLD);
        this.assertStoneAt(1.0F, -0.75F);
        this.map.setDisplaySize(6);
        // Display size 6 doubles the scale to 6/8, so the stone's two blocks become 1.5, while the
        // world offset of 1 stays unscaled.
        this.assertStoneAt(1.0F, -1.5F);
    }

    @Test
    void powerModeFollowsTheRedstoneSignal() {
        // The redstone block sits directly below the map. In the map's starting power mode a
        // powered map draws nothing; POWERED mode draws only while that signal is there.
        this.set(0, 63, 0, Blocks.REDSTONE_BLOCK);
        assertEquals(0, this.frame().totalQuads());
        this.map.setPowerMode(ValvoLinBlockEntity.PowerMode.POWERED);
        assertTrue(this.frame().quads(HOLO) > 0);
        this.set(0, 63, 0, Blocks.AIR);
        assertEquals(0, this.frame().totalQuads());
    }

    @Test
    void rebuildsFollowTheUpdateRateAndTexturedOnesWaitForTheirTickSlot() {
        // At 10 updates a second, a block change reaches the hologram after the second game tick
        // and not after the first.
        this.map.setUpdatesPerSecond(10);
        this.frame();
        this.set(2, 64, 0, Blocks.STONE);
        this.host.tick();
        assertEquals(0, coloured(this.frame(), HOLO, STONE).size());
        this.host.tick();
        assertEquals(6 * 4, coloured(this.frame(), HOLO, STONE).size());

        // After the switch to per-block textures, the dirt set next waits for the map's textured
        // slot: each frame shows 12 textured quads until then and 18 once the dirt's six faces
        // arrive.
        this.map.setTextureMode(TextureMode.PER_BLOCK);
        this.frame();
        this.set(-2, 64, 0, Blocks.DIRT);
        // The map at (0, 64, 0) has its textured slot on game times 12, 32, ...
        for (int time = 3; time <= 12; time++) {
            this.host.tick();
            assertEquals(time == 12 ? 18 : 12, this.frame().quads(TEXTURED));
        }
    }

    @Test
    void hideSwitchesHideTheHologramAndItsEntities() {
        this.set(2, 64, 0, Blocks.STONE);
        Entity pig = EntityType.PIG.create(this.host.serverLevel);
        pig.moveTo(1.5D, 64.0D, 1.5D, 0.0F);
        this.host.serverLevel.addFreshEntity(pig);
        ResourceLocation pigId = ResourceLocation.withDefaultNamespace("pig");
        boolean disabled = ValvoLinEntityConfig.disableHolograms();
        boolean fpsSafety = ValvoLinEntityConfig.fpsSafety();
        LongSupplier clock = Util.timeSource;
        // The frozen clock reads from this array, so the test can step it by exact milliseconds.
        long[] now = {clock.getAsLong() - 10000L};
        Minecraft minecraft = Minecraft.getInstance();
        try {
            ValvoLinEntityConfig.set(pigId, true);
            RecordingBuffer frame = this.frame();
            // The enabled pig adds one entity box of six quads beside the terrain.
            assertTrue(frame.quads(HOLO) > 0 && frame.quads("entity_box") == 6);

            ValvoLinEntityConfig.setDisableHolograms(true);
            assertEquals(0, this.host.renderFrame().totalQuads());
            ValvoLinEntityConfig.setDisableHolograms(false);
            // The client-side policy switch hides everything, just as the config flag does.
            ValvoLinSharedPolicy.setClientHologramsEnabled(false);
            assertEquals(0, this.host.renderFrame().totalQuads());
            ValvoLinSharedPolicy.setClientHologramsEnabled(true);

            Util.timeSource = () -> now[0];
            ValvoLinEntityConfig.setFpsSafety(true);
            // With FPS safety on, 19 fps hides the hologram, and it stays hidden for 5000 ms after
            // the rate recovers: at 4999 ms it still draws nothing, and one more millisecond
            // brings it back.
            minecraft.setFps(19);
            assertEquals(0, this.host.renderFrame().totalQuads());
            minecraft.setFps(60);
            now[0] += 4999L;
            assertEquals(0, this.host.renderFrame().totalQuads());
            now[0] += 1L;
            assertTrue(this.host.renderFrame().quads(HOLO) > 0);
            ValvoLinEntityConfig.setFpsSafety(false);
            minecraft.setFps(19);
            // With safety off, a low fps no longer hides anything.
            assertTrue(this.host.renderFrame().quads(HOLO) > 0);

            // The server-side switch on the block entity also hides the hologram once the frame is
            // rebuilt.
            this.map.setServerHologramsEnabled(false);
            assertEquals(0, this.frame().totalQuads());
        } finally {
            ValvoLinEntityConfig.set(pigId, false);
            ValvoLinEntityConfig.setDisableHolograms(disabled);
            ValvoLinEntityConfig.setFpsSafety(fpsSafety);
            ValvoLinSharedPolicy.setClientHologramsEnabled(true);
            Util.timeSource = clock;
            minecraft.setFps(60);
        }
    }
}
