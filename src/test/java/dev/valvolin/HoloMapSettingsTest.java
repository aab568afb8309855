/*
 * Tests the holo map's settings through its screen, its packet codec, the server's distance check
 * and NBT. For the screen, a player 3 blocks south of POS uses a placed map, and widgets are found
 * by message prefix and driven by clicks and typing. The client block entity is then read to see
 * each parsed and clamped value. Other tests encode and decode UpdateValvoLinPacket, send it from
 * two distances, and round-trip settings with bad and legacy keys. Each test writes an empty
 * config and deletes it afterwards.
 */
package dev.valvolin;

import static dev.valvolin.ValvoLinBlockEntity.OffsetMode.BLOCK;
import static dev.valvolin.ValvoLinBlockEntity.OffsetMode.WORLD;
import static dev.valvolin.ValvoLinBlockEntity.PowerMode.POWERED;
import static dev.valvolin.ValvoLinBlockEntity.PowerMode.UNPOWERED;
import static dev.valvolin.ValvoLinBlockEntity.RenderMode.FREE;
import static dev.valvolin.ValvoLinBlockEntity.RenderMode.GRID;
import static dev.valvolin.ValvoLinBlockEntity.RotationMode.NORTH;
import static dev.valvolin.ValvoLinBlockEntity.SamplingFix.AUTO;
import static dev.valvolin.ValvoLinBlockEntity.TextureMode.OFF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.valvolin.ValvoLinBlockEntity.RotationMode;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.client.ValvoLinScreen;
import dev.valvolin.network.UpdateValvoLinPacket;
import dev.valvolin.network.ValvoLinNetwork;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class HoloMapSettingsTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Set by start(), so every test must call start() before using the host.
     */
    private Host host;

    private static Path configFile() {
        return Host.serverConfigDir().resolve("valvolin-server.toml");
    }

    /** Starts a server on the default config with a player 3 blocks south of POS, looking north. */
    private void start() throws IOException {
        // Creates the config directory first so that writeString can create the file on a fresh
        // run.
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), "");
        this.host = TestHost.start(0.5D, 64.0D, 3.5D, 180.0F);
    }

    /** Later runs start from the default server config again. */
    @AfterEach
    void dropConfig() throws IOException {
        Files.deleteIfExists(configFile());
    }

    private ValvoLinBlockEntity map(BlockPos pos) {
        return TestHost.placeHoloMap(this.host, pos, Direction.SOUTH);
    }

    private Screen screen() {
        return this.host.minecraft.screen;
    }

    /**
     * Casts every child to AbstractWidget and takes the first whose message begins with prefix. It
     * fails with an AssertionError naming the prefix when none matches.
     */
    private AbstractWidget widget(String prefix) {
        return (AbstractWidget) screen().children().stream()
            .filter(child -> ((AbstractWidget) child).getMessage().getString().startsWith(prefix))
            .findFirst().orElseThrow(() -> new AssertionError("no widget " + prefix));
    }

    /** Clicks a widget at a fraction of a slider's track (a button takes any click inside it). */
    private void click(String prefix, double at) {
        AbstractWidget widget = widget(prefix);
        // Aims inside a 4-pixel margin at each end of the track. For a widget 150 wide, at 0 gives
        // x + 4, at 0.5 gives x + 4 + 71 = x + 75, and at 1 gives x + 146.
        screen().mouseClicked(widget.getX() + 4 + at * (widget.getWidth() - 8), widget.getY() + 1, 0);
    }

    private void type(String prefix, String text) {
        // Clicks near the box's top-left corner to focus it, backspaces until it is empty, then
        // types each character in turn.
        EditBox box = (EditBox) widget(prefix);
        screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        while (!box.getValue().isEmpty()) {
            screen().keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        }
        for (char c : text.toCharArray()) {
            screen().charTyped(c, 0);
        }
    }

    private static void send(int scan) {
        // Only the scan size varies; every other field is fixed. The server accepts or ignores the
        // packet according to where the server player stands.
        ValvoLinNetwork.sendToServer(new UpdateValvoLinPacket(POS, 42, scan, 0, 3, 3, 10, 0.0F, 0.0F, 0.0F, WORLD, GRID, AUTO, OFF, true, NORTH, POWERED));
    }

    private static RegistryFriendlyByteBuf buffer() {
        // A fresh unpooled buffer with empty registry access, used for encoding and decoding in
        // one test.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    @Test
    void aPlacedMapOpensItsScreenAndATypedScanAreaReachesServerAndClient() throws IOException {
        start();
        this.host.serverLevel.setBlock(POS.below(), Blocks.STONE.defaultBlockState(), 3);
        this.host.setHeldItem(new ItemStack(ValvoLinMod.HOLO_MAP_ITEM.get()));
        this.host.useItemOn(POS.below(), Direction.UP);
        assertEquals(Direction.SOUTH, this.host.serverLevel.getBlockState(POS).getValue(ValvoLinBlock.FACING));
        ValvoLinBlockEntity server = (ValvoLinBlockEntity) this.host.serverLevel.getBlockEntity(POS);
        // The server is set to 40 before the screen opens. Finding the box by the full label "Scan
        // Area: 40x40" therefore shows that the screen was built from the synced value.
        server.setScanSize(40);

        this.host.setHeldItem(ItemStack.EMPTY);
        this.host.useItemOn(POS, Direction.UP);
        assertInstanceOf(ValvoLinScreen.class, screen());
        type("Scan Area: 40x40", "16");
        assertEquals(16, server.scanSize());
        assertEquals(16, TestHost.clientMap(this.host, POS).scanSize());
    }

    @Test
    void everyControlParsesItsInputAndReachesTheClientMap() throws IOException {
        start();
        map(POS);
        this.host.useItemOn(POS, Direction.UP);
        ValvoLinBlockEntity client = TestHost.clientMap(this.host, POS);

        // The opacity slider spans 10 to 100 percent, and the middle of the update rate slider
        // gives 6.
        click("Opacity", 0.0D);
        assertEquals(10, client.opacityPercent());
        click("Opacity", 1.0D);
        assertEquals(100, client.opacityPercent());
        click("Updates per Second", 0.5D);
        assertEquals(6, client.updatesPerSecond());

        // Scan area input is clamped: 2000 becomes 1024 and 0 becomes 1. Typing "a1-b6" ends at
        // 16, so only its digits count.
        type("Scan Area", "2000");
        assertEquals(1024, client.scanSize());
        type("Scan Area", "0");
        assertEquals(1, client.scanSize());
        type("Scan Area", "a1-b6");
        assertEquals(16, client.scanSize());
        // An empty display size keeps the last value, 7. An empty scan height stores 0, which the
        // box then labels Auto.
        type("Display Size", "7");
        type("Display Size", "");
        assertEquals(7, client.displaySize());
        type("Scan Height", "20");
        assertEquals(20, client.scanHeight());
        type("Scan Height", "");
        assertEquals(0, client.scanHeight());
        widget("Scan Height: Auto");

        // Offset X keeps -12.5. Offset Y 99.9 is clamped to 64, the default maxOffset. Typing "-"
        // alone or "." alone leaves Offset Z at 5, and "1.25x" settles at 1.2.
        type("Offset X", "-12.5");
        type("Offset Y", "99.9");
        type("Offset Z", "5");
        type("Offset Z", "-");
        assertEquals(List.of(-12.5F, 64.0F, 5.0F), List.of(client.offsetX(), client.offsetY(), client.offsetZ()));
        type("Offset Z", ".");
        assertEquals(5.0F, client.offsetZ());
        type("Offset Z", "1.25x");
        assertEquals(1.2F, client.offsetZ());

        // Clicking "Textures: Off" opens a picker that adds 7 widgets. Choosing Sun Touched closes
        // it, restores the widget count and renames the button.
        int widgets = screen().children().size();
        click("Textures: Off", 0.0D);
        assertEquals(widgets + 7, screen().children().size());
        click("Sun Touched", 0.0D);
        assertEquals(TextureMode.SUN_TOUCHED, client.textureMode());
        assertEquals(widgets, screen().children().size());
        widget("Textures: Sun Touched");

        // One click at the left edge of each cycling button moves it from its default to the value
        // asserted below.
        for (String name : List.of("Rotation", "Upright Lock", "Power Mode", "Render Mode", "Offset Mode")) {
            click(name, 0.0D);
        }
        assertEquals(List.of(NORTH, true, POWERED, FREE, WORLD),
            List.of(client.rotationMode(), client.uprightLock(), client.powerMode(), client.renderMode(), client.offsetMode()));
    }

    @Test
    void theCodecCarriesEveryFieldAndClampsOrdinals() {
        UpdateValvoLinPacket packet = new UpdateValvoLinPacket(new BlockPos(-5, 70, 9), 42, 300, 12, 9, 7, 10, -3.5F, 1.5F, 63.9F,
            WORLD, FREE, AUTO, TextureMode.TOP_LAYER, true, NORTH, POWERED);
        RegistryFriendlyByteBuf buffer = buffer();
        // A packet encoded and then decoded compares equal to the original, so every field
        // survives the codec.
        UpdateValvoLinPacket.CODEC.encode(buffer, packet);
        assertEquals(packet, UpdateValvoLinPacket.CODEC.decode(buffer));

        // Writes a packet by hand in the codec's order: the position, six ints, three floats, then
        // offset, render, sampling and texture ordinals, the upright flag, then rotation and power
        // ordinals. The negative and too-large ordinals decode to the constants asserted below
        // instead of failing.
        buffer = buffer();
        BlockPos.STREAM_CODEC.encode(buffer, POS);
        for (int i = 0; i < 6; i++) {
            buffer.writeVarInt(1);
        }
        for (int i = 0; i < 3; i++) {
            buffer.writeFloat(0.0F);
        }
        buffer.writeVarInt(9).writeVarInt(-1).writeVarInt(9).writeVarInt(7).writeBoolean(false).writeVarInt(-3).writeVarInt(2);
        UpdateValvoLinPacket clamped = UpdateValvoLinPacket.CODEC.decode(buffer);
        assertEquals(List.of(WORLD, GRID, AUTO, TextureMode.SUN_TOUCHED, RotationMode.BLOCK, UNPOWERED), List.of(clamped.offsetMode(),
            clamped.renderMode(), clamped.samplingFix(), clamped.textureMode(), clamped.rotationMode(), clamped.powerMode()));
    }

    @Test
    void aPlayerFartherThanEightBlocksFromTheMapCentreIsIgnored() throws IOException {
        start();
        ValvoLinBlockEntity server = map(POS);
        // The map centre is at z 0.5. At z 8.6 the player is 8.1 away and the packet is ignored,
        // so the scan size stays at its default of 64. At z 8.4 the player is 7.9 away and the
        // packet applies.
        this.host.serverPlayer.moveTo(0.5D, 64.5D, 8.6D, 180.0F);
        send(20);
        assertEquals(64, server.scanSize());
        this.host.serverPlayer.moveTo(0.5D, 64.5D, 8.4D, 180.0F);
        send(20);
        assertEquals(20, server.scanSize());
    }

    @Test
    void theNbtSavesAndLoadsEverySettingWithLegacyKeysFallbacksAndClamps() throws IOException {
        start();
        ValvoLinBlockEntity saved = map(POS);
        // Takes the same argument order as the packet, without the position.
        saved.applyClientSettings(42, 300, 12, 9, 7, 10, -3.5F, 1.5F, 63.9F, WORLD, FREE, AUTO, TextureMode.TOP_LAYER, true, NORTH, POWERED);
        UUID uuid = UUID.randomUUID();
        saved.setEntityCenter(uuid, "Pig");
        CompoundTag tag = saved.saveWithoutMetadata(RegistryAccess.EMPTY);
        ValvoLinBlockEntity loaded = map(POS.offset(2, 0, 0));
        loaded.loadWithComponents(tag, RegistryAccess.EMPTY);
        // Saving the loaded map gives back an equal tag, so every key written is also read.
        assertEquals(tag, loaded.saveWithoutMetadata(RegistryAccess.EMPTY));
        assertEquals(List.of(42, 300, 12, 9, 7), List.of(loaded.opacityPercent(), loaded.scanSize(), loaded.scanHeight(),
            loaded.displaySize(), loaded.updatesPerSecond()));
        assertEquals(List.of(uuid, "Pig"), List.of(loaded.entityCenterUuid(), loaded.entityCenterName()));

        // Unknown enum names fall back to the defaults asserted below. Numbers out of range are
        // clamped: opacity 5.0 gives 100, 5000 gives 1024, -3 gives 0, 0 gives 1, 99 gives 10 and
        // -100 gives -64. An EntityCenter flag without a UUID leaves no entity center.
        CompoundTag bad = new CompoundTag();
        for (String key : List.of("TextureMode", "OffsetMode", "RenderMode", "SamplingFix", "RotationMode", "PowerMode")) {
            bad.putString(key, "NONE");
        }
        bad.putFloat("Opacity", 5.0F);
        bad.putInt("ScanSize", 5000);
        bad.putInt("ScanHeight", -3);
        bad.putInt("DisplaySize", 0);
        bad.putInt("UpdatesPerSecond", 99);
        bad.putFloat("OffsetX", -100.0F);
        bad.putBoolean("EntityCenter", true);
        loaded.loadWithComponents(bad, RegistryAccess.EMPTY);
        assertEquals(List.of(OFF, BLOCK, GRID, AUTO, RotationMode.BLOCK, UNPOWERED), List.of(loaded.textureMode(), loaded.offsetMode(),
            loaded.renderMode(), loaded.samplingFix(), loaded.rotationMode(), loaded.powerMode()));
        assertEquals(List.of(100, 1024, 0, 1, 10), List.of(loaded.opacityPercent(), loaded.scanSize(), loaded.scanHeight(),
            loaded.displaySize(), loaded.updatesPerSecond()));
        assertEquals(-64.0F, loaded.offsetX());
        assertFalse(loaded.hasEntityCenter());

        // Loading replaces the earlier values of 42 and 300 rather than merging with them. With
        // legacy keys, TextureRender true reads as PER_BLOCK, missing opacity and scan size take
        // 70 and 64, and Resolution 4 reads back as resolution 10.
        CompoundTag legacy = new CompoundTag();
        legacy.putBoolean("TextureRender", true);
        legacy.putInt("Resolution", 4);
        saved.loadWithComponents(legacy, RegistryAccess.EMPTY);
        assertEquals(List.of(TextureMode.PER_BLOCK, 70, 64, 10), List.of(saved.textureMode(), saved.opacityPercent(), saved.scanSize(), saved.resolution()));
    }
}
