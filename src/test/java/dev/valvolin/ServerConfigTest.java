/*
 * Tests valvolin-server.toml. Each test writes TOML text before starting a host. The tests then
 * check how [serverLimits], [renderModes] and [textureModes] values clamp or replace what an
 * UpdateValvoLinPacket stores. Others check how the toggle command rewrites the file and stops
 * clients drawing holograms, and how bad file values fall back to defaults. After each test,
 * restore() turns the client policy back on and deletes the file, so no test inherits the previous
 * one's state.
 */
package dev.valvolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.valvolin.ValvoLinBlockEntity.RenderMode;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.network.UpdateValvoLinPacket;
import dev.valvolin.network.ValvoLinNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.RecordingBuffer;

class ServerConfigTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    private static Path file() {
        return Host.serverConfigDir().resolve("valvolin-server.toml");
    }

    /** Writes the server config file, then starts the server (which loads it) with an op near the map spot. */
    private static Host start(String toml) throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), toml);
        return TestHost.start(0.5D, 64.0D, 3.5D, 180.0F);
    }

    /**
     * Places a map, then sends settings of display 8, update rate 5 and offsets 100, -100 and 1.
     * The clamp tests measure these values against configured limits.
     */
    private static ValvoLinBlockEntity sendToNewMap(Host host, int scanSize, int scanHeight, RenderMode render, TextureMode texture) {
        ValvoLinBlockEntity map = TestHost.placeHoloMap(host, POS, Direction.SOUTH);
        ValvoLinNetwork.sendToServer(new UpdateValvoLinPacket(POS, 70, scanSize, scanHeight, 8, 5, 10, 100.0F, -100.0F, 1.0F,
                ValvoLinBlockEntity.OffsetMode.BLOCK, render, ValvoLinBlockEntity.SamplingFix.AUTO, texture, false,
                ValvoLinBlockEntity.RotationMode.BLOCK, ValvoLinBlockEntity.PowerMode.UNPOWERED));
        return map;
    }

    private static int hologramQuads(RecordingBuffer frame) {
        // Adds both render types so that a hologram counts whichever of them drew it.
        return frame.quads("valvolin_hologram_quads") + frame.quads("valvolin_opaque_hologram_quads");
    }

    @AfterEach
    void restore() throws IOException {
        ValvoLinSharedPolicy.setClientHologramsEnabled(true);
        Files.deleteIfExists(file());
    }

    @Test
    void fileLimitsWhatAPacketStores() throws IOException {
        Host host = start("[serverLimits]\nmaxScanSize = 32\nmaxDisplaySize = 4\nmaxUpdatesPerSecond = 2\nmaxOffset = 3\n");
        ValvoLinBlockEntity map = sendToNewMap(host, 64, 0, RenderMode.GRID, TextureMode.OFF);
        ValvoLinBlockEntity client = TestHost.clientMap(host, POS);

        // With the file's limits, scan 64 becomes 32, display 8 becomes 4, update rate 5 becomes
        // 2, and offsets of ±100 clamp to ±3 while 1 stays.
        assertEquals(List.of(32, 32, 4, 2), List.of(map.scanSize(), client.scanSize(), map.displaySize(), map.updatesPerSecond()));
        assertEquals(List.of(3.0F, -3.0F, 1.0F), List.of(client.offsetX(), client.offsetY(), client.offsetZ()));
    }

    @Test
    void toggleOffWritesTheFileAndClientsDrawNoHologram() throws Exception {
        Host host = start("");
        TestHost.fill(host.serverLevel, new BlockPos(-4, 62, -4), new BlockPos(4, 63, 4), Blocks.STONE);
        TestHost.placeHoloMap(host, POS, Direction.SOUTH);
        ValvoLinBlockEntity client = TestHost.clientMap(host, POS);
        assertTrue(hologramQuads(TestHost.renderBuilt(host, client)) > 0);

        CommandSourceStack op = host.serverPlayer.createCommandSourceStack();
        // Toggling off returns 1, sends feedback, writes enableHolograms = false to the file, and
        // the client then draws no hologram quads. Toggling on reverses all three.
        assertEquals(1, host.runCommand("valvolin toggle off", op));
        assertEquals("Holograms are now disabled on this server", op.feedback().get(0).getString());
        assertTrue(Files.readString(file()).contains("enableHolograms = false"));
        assertEquals(0, hologramQuads(TestHost.renderBuilt(host, client)));

        host.runCommand("valvolin toggle on", op);
        assertTrue(Files.readString(file()).contains("enableHolograms = true"));
        assertTrue(hologramQuads(TestHost.renderBuilt(host, client)) > 0);
    }

    @Test
    void toggleIsRefusedToNonOpsAndNeedsOnOrOff() throws Exception {
        Host host = start("");
        CommandSourceStack guest = new ServerPlayer(host.serverLevel, "Guest", 0).createCommandSourceStack();
        CommandSourceStack op = host.serverPlayer.createCommandSourceStack();

        // The guest fails the permission check and a bare "toggle" has no executes, so both throw
        // a syntax error. Neither writes feedback, and the file still holds the default true.
        assertThrows(CommandSyntaxException.class, () -> host.runCommand("valvolin toggle off", guest));
        assertThrows(CommandSyntaxException.class, () -> host.runCommand("valvolin toggle", op));
        assertTrue(guest.feedback().isEmpty() && op.feedback().isEmpty());
        assertTrue(Files.readString(file()).contains("enableHolograms = true"));
        assertTrue(ValvoLinSharedPolicy.clientHologramsEnabled());
    }

    @Test
    void aPlayerJoiningAfterTheFileSaysFalseGetsThePolicyOff() throws IOException {
        // A file that already says false turns the client policy off when the player joins,
        // without any command.
        start("[serverLimits]\nenableHolograms = false\n");

        assertFalse(ValvoLinSharedPolicy.clientHologramsEnabled());
    }

    @Test
    void scanSizeStepsBelowBlacklistedSizesAndAutoHeightIsCapped() throws IOException {
        // Entries "x" and the empty one are skipped. A request of 100 clamps to 64, which is
        // blacklisted, steps to 63, also blacklisted, and lands on 62. clampScanSize(1) still
        // returns 1 even though 1 is listed. A packet height of 0 is stored as 48.
        Host host = start("[serverLimits]\nmaxScanSize = 64\nmaxScanHeight = 48\nblacklistedScanSizes = \"64, 63,x,-5,,1\"\n");
        ValvoLinBlockEntity map = sendToNewMap(host, 100, 0, RenderMode.GRID, TextureMode.OFF);

        assertEquals(62, map.scanSize());
        assertEquals(48, map.scanHeight());
        assertEquals(1, ValvoLinServerConfig.clampScanSize(1));
        assertEquals(0, ValvoLinServerConfig.clampScanHeight(0, 48));
        assertEquals(48, ValvoLinServerConfig.clampScanHeight(60, 16));
    }

    @Test
    void disallowedModesFallBackToTheFirstAllowedOne() throws IOException {
        // With grid and free both disallowed, the render mode still comes out as GRID. STRETCHED
        // and OFF are both replaced by TILED, while the allowed TOP_LAYER passes through
        // unchanged.
        Host host = start("[renderModes]\nallowGrid = false\nallowFree = false\n"
                + "[textureModes]\nallowOff = false\nallowPerBlock = false\nallowStretchedRegions = false\n");
        ValvoLinBlockEntity map = sendToNewMap(host, 16, 0, RenderMode.FREE, TextureMode.STRETCHED);

        assertEquals(RenderMode.GRID, map.renderMode());
        assertEquals(TextureMode.TILED, map.textureMode());
        assertEquals(TextureMode.TILED, ValvoLinServerConfig.allowedTextureMode(TextureMode.OFF));
        assertEquals(TextureMode.TOP_LAYER, ValvoLinServerConfig.allowedTextureMode(TextureMode.TOP_LAYER));
    }

    @Test
    void anOutOfRangeValueInTheFileFallsBackToItsDefault() throws IOException {
        // maxOffset 500, maxUpdatesPerSecond 0 and the text "big" are rejected and fall back to
        // the defaults 64, 10 and 1024. The corrected maxOffset is written back into the file.
        start("[serverLimits]\nmaxOffset = 500\nmaxUpdatesPerSecond = 0\nmaxScanSize = \"big\"\n");

        assertEquals(64.0F, ValvoLinServerConfig.clampOffset(1000.0F));
        assertEquals(10, ValvoLinServerConfig.clampUpdatesPerSecond(99));
        assertEquals(1024, ValvoLinServerConfig.clampScanSize(5000));
        assertTrue(Files.readString(file()).contains("maxOffset = 64"));
    }
}
