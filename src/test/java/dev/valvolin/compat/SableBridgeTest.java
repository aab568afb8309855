/*
 * Places sub-level ships through the Sable helper on the server and client levels, and checks how
 * holo maps show them. In free mode a turned ship goes into a separate dynamic mesh, as oriented
 * boxes or oriented textured blocks; in grid mode its blocks become occupied terrain cells; a map
 * standing on a ship scans around the ship's projected world position. Ship blocks live in far
 * plots, and each ship is then placed into the world at a position and yaw. The last test sends
 * update packets and uses the centering rod to show that the server check and the saved rod data
 * use projected positions.
 */
package dev.valvolin.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.Sable;
import dev.valvolin.TestHost;
import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinBlockEntity.RenderMode;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.ValvoLinMod;
import dev.valvolin.client.mesh.ValvoLinMesh;
import dev.valvolin.network.UpdateValvoLinPacket;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.RecordingBuffer;

class SableBridgeTest {
    private static final BlockPos MAP = new BlockPos(0, 64, 0);
    /**
     * The plot centres lie far beyond any scan around the origin, so their blocks show up only
     * through the ships placed from them.
     */
    private static final BlockPos PLOT = new BlockPos(100000, 64, 0);
    private static final BlockPos DECK = new BlockPos(200000, 64, 0);
    private static final String HOLOGRAM = "valvolin_hologram_quads";
    /**
     * Map colour of the planks, used to pick out ship boxes and vertices.
     */
    private static final int WOOD = MapColor.WOOD.col;

    /** Sets a ship's blocks in its plot on the server and adds the ship to both levels. */
    private static void ship(Host host, BlockPos center, Vec3 position, double yaw, Block block, BlockPos... offsets) {
        // Blocks are set on the server only, while the ship itself is added to both levels with
        // the same centre, position and yaw.
        for (BlockPos offset : offsets) {
            host.serverLevel.setBlock(center.offset(offset), block.defaultBlockState(), 3);
        }
        for (Level level : List.of(host.serverLevel, host.clientLevel)) {
            Sable.HELPER.addSubLevel(level, center, position, yaw);
        }
    }

    /** A stone floor, a holo map scanning 16 blocks and a row of three planks turned 90 degrees, centre block at world (4, 65, 2). */
    private static ValvoLinBlockEntity rowScene(Host host) {
        TestHost.fill(host.serverLevel, new BlockPos(-8, 63, -8), new BlockPos(8, 63, 8), Blocks.STONE);
        // Planks sit at plot offsets 0..2 on x; yaw 90 turns that row onto world -z, so block k
        // lands at world (4, 65, 2 - k).
        ship(host, PLOT, new Vec3(4.5D, 65.5D, 2.5D), 90.0D, Blocks.OAK_PLANKS, BlockPos.ZERO, new BlockPos(1, 0, 0), new BlockPos(2, 0, 0));
        ValvoLinBlockEntity map = TestHost.placeHoloMap(host, MAP, Direction.SOUTH);
        map.setScanSize(16);
        return map;
    }

    /** Plot block k of the row spans x 4..5, y 65..66, z 2-k..3-k, its plot x edge turned onto world -z. */
    private static void assertTurned(ValvoLinMesh mesh, float[] vertices, int k) {
        for (int i = 0; i < 8; i++) {
            // Corner i takes x from bit 0, z from bit 1 and y from bit 2, the same order as the
            // mesh's eight vertices; ex runs along the plot's x edge, which the turn points to -z.
            int ex = i & 1;
            int ez = i >> 1 & 1;
            int ey = i >> 2;
            // World coordinates become cell coordinates by subtracting the mesh minimum and
            // dividing by the cell size.
            assertEquals((4 + ez - mesh.minX()) / mesh.cellSize(), vertices[i * 3], 1.0E-3F);
            assertEquals((65 + ey - mesh.minY()) / mesh.cellSize(), vertices[i * 3 + 1], 1.0E-3F);
            assertEquals((3 - k - ex - mesh.minZ()) / mesh.cellSize(), vertices[i * 3 + 2], 1.0E-3F);
        }
    }

    private static long boxes(ValvoLinMesh mesh, int color) {
        return mesh.orientedBoxes().stream().filter(box -> box.color() == color).count();
    }

    @Test
    void freeModeDrawsATurnedShipAsOrientedBoxesAtItsWorldCorners() {
        Host host = TestHost.start(0.5D, 64.0D, 4.5D, 180.0F);
        rowScene(host).setRenderMode(RenderMode.FREE);
        ValvoLinBlockEntity client = TestHost.clientMap(host, MAP);
        RecordingBuffer frame = TestHost.renderBuilt(host, client);

        ValvoLinMesh ships = client.dynamicMesh();
        // Free mode keeps ship blocks out of the terrain mesh: the dynamic mesh holds three
        // oriented wood boxes, and the terrain mesh leaves the ship's cell (4, 65, 2) empty.
        assertEquals(3, ships.orientedBoxes().size());
        for (int k = 0; k < 3; k++) {
            assertTurned(ships, ships.orientedBoxes().get(k).vertices(), k);
            assertEquals(WOOD, ships.orientedBoxes().get(k).color());
        }
        ValvoLinMesh world = client.mesh();
        assertFalse(world.boxes().isEmpty());
        assertFalse(world.isOccupied(4 - world.minX(), 65 - world.minY(), 2 - world.minZ()));
        // Each plank is drawn with all six faces, 72 vertices for three, with no faces hidden
        // between neighbours.
        assertEquals(3 * 6 * 4, frame.vertices(HOLOGRAM).stream().filter(vertex -> vertex.rgb() == WOOD).count());
    }

    @Test
    void gridModeShowsShipBlocksAtTheirTurnedWorldPositions() {
        Host host = TestHost.start(0.5D, 64.0D, 4.5D, 180.0F);
        rowScene(host);
        ValvoLinBlockEntity client = TestHost.clientMap(host, MAP);
        TestHost.renderBuilt(host, client);

        ValvoLinMesh mesh = client.mesh();
        for (int k = 0; k < 3; k++) {
            // Grid mode puts the turned blocks straight into the terrain grid at (4, 65, 2 - k);
            // (5, 65, 2), where an unturned row would go, stays empty, and no dynamic mesh is
            // built.
            assertTrue(mesh.isOccupied(4 - mesh.minX(), 65 - mesh.minY(), 2 - k - mesh.minZ()), "block " + k);
        }
        assertFalse(mesh.isOccupied(5 - mesh.minX(), 65 - mesh.minY(), 2 - mesh.minZ()));
        assertNull(client.dynamicMesh());
    }

    @Test
    void texturedShipsGiveOrientedTexturedBlocks() {
        Host host = TestHost.start(0.5D, 64.0D, 4.5D, 180.0F);
        ValvoLinBlockEntity map = rowScene(host);
        map.setRenderMode(RenderMode.FREE);
        map.setTextureMode(TextureMode.PER_BLOCK);
        ValvoLinBlockEntity client = TestHost.clientMap(host, MAP);
        RecordingBuffer frame = TestHost.renderBuilt(host, client);

        List<ValvoLinMesh.OrientedTexturedBlock> blocks = client.dynamicMesh().orientedTexturedBlocks();
        // Per-block textures on a free-mode ship give oriented textured blocks in place of colour
        // boxes.
        assertEquals(3, blocks.size());
        assertTrue(client.dynamicMesh().orientedBoxes().isEmpty());
        for (int k = 0; k < 3; k++) {
            assertTurned(client.dynamicMesh(), blocks.get(k).vertices(), k);
            assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), blocks.get(k).state());
        }
        // Translucent vertices whose UVs fall inside the planks' particle sprite count the
        // textured faces, six per block.
        TextureAtlasSprite planks = host.minecraft.getBlockRenderer().getBlockModel(Blocks.OAK_PLANKS.defaultBlockState()).getParticleIcon();
        assertEquals(3 * 6 * 4, frame.vertices("translucent").stream()
            .filter(vertex -> vertex.u >= planks.getU0() && vertex.u <= planks.getU1() && vertex.v >= planks.getV0() && vertex.v <= planks.getV1()).count());
    }

    @Test
    void aHoloMapOnAShipScansAroundItsWorldPositionAndDrawsItsShipOnce() {
        Host host = TestHost.start(0.5D, 64.0D, 4.5D, 180.0F);
        // The deck ship holds two planks one below its centre, at plot x 0 and 1, placed at world
        // (2.5, 64.5, -3.5) and turned 90 degrees; a one-block dirt ship sits apart at (-4.5,
        // 65.5, 2.5).
        ship(host, DECK, new Vec3(2.5D, 64.5D, -3.5D), 90.0D, Blocks.OAK_PLANKS, new BlockPos(0, -1, 0), new BlockPos(1, -1, 0));
        ship(host, PLOT, new Vec3(-4.5D, 65.5D, 2.5D), 0.0D, Blocks.DIRT, BlockPos.ZERO);
        // The map is set at the deck's plot centre, so it stands on the ship.
        ValvoLinBlockEntity map = TestHost.placeHoloMap(host, DECK, Direction.SOUTH);
        map.setScanSize(16);
        map.setRenderMode(RenderMode.FREE);
        ValvoLinBlockEntity client = TestHost.clientMap(host, DECK);
        TestHost.renderBuilt(host, client);

        // The scan centres on the map's projected block (2, 64, -4): 16 blocks give minX 2 - 8,
        // minZ -4 - 8 and minY 64 - 8 = 56.
        assertEquals(2 - 8, client.mesh().minX());
        assertEquals(56, client.mesh().minY());
        assertEquals(-4 - 8, client.mesh().minZ());
        // The map's own ship appears once, as two wood boxes, beside the other ship's single dirt
        // box.
        assertEquals(2, boxes(client.dynamicMesh(), WOOD));
        assertEquals(1, boxes(client.dynamicMesh(), MapColor.DIRT.col));
    }

    @Test
    void theServerCheckAndTheRodUseProjectedPositions() {
        Host host = TestHost.start(0.5D, 64.0D, 0.5D, 180.0F);
        ship(host, DECK, new Vec3(2.5D, 64.5D, -3.5D), 90.0D, Blocks.OAK_PLANKS, new BlockPos(0, -1, 0), new BlockPos(1, -1, 0));
        ValvoLinBlockEntity map = TestHost.placeHoloMap(host, DECK, Direction.SOUTH);

        // The player at (0.5, 64, 0.5) is near the deck's projected position, so the first update
        // is applied.
        PacketDistributor.sendToServer(update(20));
        assertEquals(20, map.scanSize());
        // Standing beside the deck's plot coordinates but far from where the ship is in the world,
        // the player gets the second update refused.
        host.serverPlayer.moveTo(DECK.getX() + 0.5D, 64.0D, 2.5D, 0.0F);
        PacketDistributor.sendToServer(update(24));
        assertEquals(20, map.scanSize());

        host.setHeldItem(new ItemStack(ValvoLinMod.HOLO_CENTERING_ROD.get()));
        // Uses the rod on the plank at plot offset (1, -1, 0). The saved raw x stays in the plot,
        // while the projected centre follows the 90-degree turn: x 2.5, y 64.5 - 1 = 63.5, z -3.5
        // - 1 = -4.5.
        host.useItemOn(DECK.offset(1, -1, 0), Direction.UP);
        CompoundTag saved = host.serverPlayer.getMainHandItem().get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals(DECK.getX() + 1, saved.getInt("HoloCenterX"));
        assertEquals(2.5D, saved.getDouble("HoloProjectedCenterX"), 1.0E-6D);
        assertEquals(63.5D, saved.getDouble("HoloProjectedCenterY"), 1.0E-6D);
        assertEquals(-4.5D, saved.getDouble("HoloProjectedCenterZ"), 1.0E-6D);
    }

    private static UpdateValvoLinPacket update(int scanSize) {
        // Only the scan size varies between the two updates; every other field is the same in both
        // packets.
        return new UpdateValvoLinPacket(DECK, 70, scanSize, 0, 3, 3, 10, 0.0F, 0.0F, 0.0F, ValvoLinBlockEntity.OffsetMode.BLOCK,
            RenderMode.GRID, ValvoLinBlockEntity.SamplingFix.AUTO, TextureMode.OFF, false, ValvoLinBlockEntity.RotationMode.BLOCK,
            ValvoLinBlockEntity.PowerMode.UNPOWERED);
    }
}
