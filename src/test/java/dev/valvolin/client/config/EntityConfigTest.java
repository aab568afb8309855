/*
 * Drives the mod's entity and global config through the mod-list config screen, finding widgets by
 * their label text and clicking them, and checks what reaches the config file and the rendered
 * hologram. The config file is deleted once before all tests. load() rewrites the file and forces
 * a reread, while the screen tests start a host with a stone floor and a south-facing map at (0,
 * 64, 0). Config state is static, so the tests that change global settings set them back before
 * they end.
 */
package dev.valvolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvolin.TestHost;
import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinBlockEntity.TextureMode;
import dev.valvolin.ValvoLinMod;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.DoubleSummaryStatistics;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.RecordingBuffer;

class EntityConfigTest {
    /**
     * The config is read from and written to this path, so tests can inspect or replace its text.
     */
    private static final Path FILE = Host.gameDir().resolve("config").resolve("valvolin-entities.txt");
    private static final BlockPos MAP = new BlockPos(0, 64, 0);

    /** The game is loaded before any use of the config, and every run starts without a file. */
    @BeforeAll
    static void loadWithoutFile() throws Exception {
        Host.load(ValvoLinMod.class);
        Files.createDirectories(FILE.getParent());
        Files.deleteIfExists(FILE);
    }

    @Test
    void enabledTypeFromTheModListIsDrawnInTheHologram() throws Exception {
        Host host = world();
        // The pig stands 3 east and 2 south of the map's block, and the cow somewhere else; only
        // the pig gets enabled.
        spawn(host, EntityType.PIG, 3.5D, 2.5D);
        spawn(host, EntityType.COW, -2.5D, -1.5D);
        ModListScreen modList = host.openModListConfig();

        // A row's label shows its toggle state, so finding "[x] minecraft:pig" after the click
        // proves it flipped, and the file already holds the new entry.
        click(host, "[ ] minecraft:pig");
        widget(host, "[x] minecraft:pig");
        assertTrue(Files.readString(FILE).contains("minecraft:pig=true"));
        // Done closes the config screen and returns to the mod list it was opened from.
        click(host, "Done");
        assertSame(modList, host.minecraft.screen);

        List<RecordingBuffer.Vertex> box = TestHost.renderBuilt(host, TestHost.clientMap(host, MAP)).vertices("entity_box");
        // 24 vertices are one box of six quads, so only the enabled pig is drawn.
        assertEquals(24, box.size());
        // Only the pig's 0.9 box, scaled by display size / scan area (3 / 64), 3 east and 2 south of the map's centre
        float scale = 3.0F / 64.0F;
        DoubleSummaryStatistics x = box.stream().mapToDouble(v -> v.x).summaryStatistics();
        DoubleSummaryStatistics y = box.stream().mapToDouble(v -> v.y).summaryStatistics();
        DoubleSummaryStatistics z = box.stream().mapToDouble(v -> v.z).summaryStatistics();
        assertEquals(0.9F * scale, x.getMax() - x.getMin(), 1.0E-4D);
        assertEquals(0.9F * scale, y.getMax() - y.getMin(), 1.0E-4D);
        assertEquals(3.0F * scale, (x.getMin() + x.getMax()) / 2.0D, 1.0E-3D);
        assertEquals(-6.0F + 2.0F * scale, (z.getMin() + z.getMax()) / 2.0D, 1.0E-3D);
    }

    @Test
    void fileReadingRules() throws Exception {
        // forceNonTexture=true wins over forceTextureMode and forces OFF. Only the item entry is
        // asserted: the malformed lines before it must not stop the reading, and the spaces around
        // its key and value are trimmed.
        load("forceNonTexture=true\nforceTextureMode=TILED\n# minecraft:chicken=true\nno separator\nBad Id=true\n minecraft:item = true \n");
        assertEquals(TextureMode.OFF, ValvoLinEntityConfig.forcedTextureMode());
        assertTrue(ValvoLinEntityConfig.entries().get(ResourceLocation.parse("minecraft:item")));

        load("forceNonTexture=false\nforceTextureMode=sun_touched\n");
        // Mode names are read regardless of case.
        assertEquals(TextureMode.SUN_TOUCHED, ValvoLinEntityConfig.forcedTextureMode());
        assertFalse(ValvoLinEntityConfig.forceNonTexture());
        load("forceTextureMode=TILED\nforceTextureMode=SPARKLY\n");
        // A later unknown mode leaves no forced mode, even though an earlier line named TILED.
        assertNull(ValvoLinEntityConfig.forcedTextureMode());
    }

    @Test
    void searchAndPaging() {
        Host host = TestHost.start(0.5D, 64.0D, 6.5D, 180.0F);
        // A short window splits the entity list into three pages.
        host.minecraft.setWindowSize(854, 266);
        try {
            host.openModListConfig();
            assertEquals(List.of("minecraft", "[ ] minecraft:armor_stand", "[ ] minecraft:chicken"), rows(host));
            // Namespace headers are inactive widgets that can't be toggled.
            assertFalse(widget(host, "minecraft").isActive());
            // Previous on the first page stays on page 1, and three Next clicks from there stop at
            // the last page, 3/3.
            click(host, "Previous");
            widget(host, "1/3");
            for (int i = 0; i < 3; i++) {
                click(host, "Next");
            }
            widget(host, "3/3");
            assertEquals(List.of("[ ] minecraft:player", "[ ] minecraft:sheep", "[ ] minecraft:zombie"), rows(host));

            // Clicking the search box focuses it, so typed characters reach it; "ow" leaves only
            // cow on one page, under its namespace header.
            click(host, "Search");
            for (char c : "ow".toCharArray()) {
                host.minecraft.screen.charTyped(c, 0);
            }
            EditBox search = (EditBox) widget(host, "Search");
            assertTrue(search.isFocused());
            assertEquals("ow", search.getValue());
            widget(host, "1/1");
            assertEquals(List.of("minecraft", "[ ] minecraft:cow"), rows(host));
        } finally {
            // Puts the window back to 854x480 for the tests that follow.
            host.minecraft.setWindowSize(854, 480);
        }
    }

    @Test
    void globalSettingsReachTheHologram() {
        Host host = world();
        ValvoLinBlockEntity map = (ValvoLinBlockEntity) host.serverLevel.getBlockEntity(MAP);
        map.setScanSize(16);
        map.setTextureMode(TextureMode.PER_BLOCK);
        // Clears any forced mode first, so the dropdown starts at Per Holo and the map's own
        // per-block mode applies.
        ValvoLinEntityConfig.setForcedTextureMode(null);
        host.openModListConfig();

        // Opening the dropdown adds one widget per option, and all eight are found by their
        // labels.
        click(host, "Forced Texture Mode: Per Holo");
        for (String mode : List.of("Per Holo", "Off", "Per Block", "Tiled Regions", "Stretched Regions", "Top Layer", "Top Layer Textured", "Sun Touched")) {
            widget(host, mode);
        }
        // The open dropdown pushes the list down; its rows stay clear of the buttons below
        click(host, "Next");
        widget(host, "2/3");
        // Before a mode is chosen, the map's own per-block mode still draws textured quads.
        assertTrue(frame(host, 1).quads("translucent") > 0);
        // Choosing Off sets the forced mode, closes the dropdown and renames its button.
        click(host, "Off");
        assertEquals(TextureMode.OFF, ValvoLinEntityConfig.forcedTextureMode());
        assertFalse(labels(host).contains("Tiled Regions"));
        widget(host, "Forced Texture Mode: Off");
        // With OFF forced, only colour quads remain.
        RecordingBuffer colourOnly = frame(host, 0);
        assertEquals(0, colourOnly.quads("translucent"));
        assertTrue(colourOnly.quads("valvolin_hologram_quads") > 0);

        // The toggle labels carry their state: clicking the unchecked Disable Holograms hides
        // everything and clicking it again restores drawing; FPS Safety starts checked and is set
        // back the same way.
        click(host, "[ ] Disable Holograms");
        assertEquals(0, host.renderFrame().totalQuads());
        click(host, "[x] Disable Holograms");
        click(host, "[x] FPS Safety");
        assertFalse(ValvoLinEntityConfig.fpsSafety());
        click(host, "[ ] FPS Safety");
        click(host, "Forced Texture Mode: Off");
        // Per Holo clears the forced mode to null, leaving the config as the test found it.
        click(host, "Per Holo");
        assertNull(ValvoLinEntityConfig.forcedTextureMode());
    }

    private static Host world() {
        Host host = TestHost.start(0.5D, 64.0D, 6.5D, 180.0F);
        // A two-layer stone floor, 17 blocks square, lies under the map so the hologram has colour
        // quads to draw.
        TestHost.fill(host.serverLevel, new BlockPos(-8, 62, -8), new BlockPos(8, 63, 8), Blocks.STONE);
        TestHost.placeHoloMap(host, MAP, Direction.SOUTH);
        return host;
    }

    private static void spawn(Host host, EntityType<?> type, double x, double z) {
        Entity entity = type.create(host.serverLevel);
        entity.moveTo(x, 64.0D, z, 0.0F);
        host.serverLevel.addFreshEntity(entity);
    }

    /** Renders until the hologram's textured quads are present (1) or absent (0). */
    private static RecordingBuffer frame(Host host, int textured) {
        // Renders up to 100 frames until colour quads exist and translucent quads are present or
        // absent as asked; Math.min folds any count into 1 so it compares with the flag.
        return host.renderUntil(f -> f.quads("valvolin_hologram_quads") > 0 && Math.min(1, f.quads("translucent")) == textured, 100);
    }

    private static void load(String text) throws Exception {
        Files.writeString(FILE, text);
        // Clears the private static loaded flag so ensureLoaded reads the new file instead of
        // keeping the earlier state.
        Field loaded = ValvoLinEntityConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        ValvoLinEntityConfig.ensureLoaded();
    }

    private static AbstractWidget widget(Host host, String message) {
        // Casts every screen child to AbstractWidget; the first one with the exact label wins, and
        // a missing label fails with its text.
        return host.minecraft.screen.children().stream().map(AbstractWidget.class::cast)
            .filter(w -> w.getMessage().getString().equals(message)).findFirst().orElseThrow(() -> new AssertionError("no " + message));
    }

    private static void click(Host host, String message) {
        AbstractWidget widget = widget(host, message);
        // Clicks one pixel inside the widget's top-left corner with the left button, 0.
        host.minecraft.screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    private static List<String> labels(Host host) {
        return host.minecraft.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    /** The entity list's rows on the page: namespace headers and entity toggles. */
    private static List<String> rows(Host host) {
        // Keeps namespace headers and entity toggles, whose labels hold " minecraft:" after the
        // checkbox, and drops buttons and the search box.
        return labels(host).stream().filter(m -> m.equals("minecraft") || m.contains(" minecraft:")).toList();
    }
}
