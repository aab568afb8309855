/*
 * Builds the mod's server config spec once in a static initializer, grouping its keys into four
 * sections, and exposes getters plus helpers that bound values requested by clients. Size, height,
 * rate and offset helpers clamp to the configured maxima; scan size also steps down past
 * blacklisted sizes. The render and texture mode helpers replace a disallowed choice with the
 * first permitted enum constant. The blacklist is reparsed from its comma-separated string on
 * every call, and the hologram toggle is written back and saved.
 */
package dev.valvolin;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ValvoLinServerConfig {
    /**
     * Assigned once in the static block; getter calls need the config to be loaded after it is
     * registered.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLE_HOLOGRAMS;
    private static final ModConfigSpec.IntValue MAX_SCAN_SIZE;
    private static final ModConfigSpec.IntValue MAX_SCAN_HEIGHT;
    private static final ModConfigSpec.IntValue MAX_DISPLAY_SIZE;
    private static final ModConfigSpec.IntValue MAX_UPDATES_PER_SECOND;
    private static final ModConfigSpec.IntValue MAX_OFFSET;
    private static final ModConfigSpec.ConfigValue<String> BLACKLISTED_SCAN_SIZES;
    private static final ModConfigSpec.BooleanValue ALLOW_GRID_RENDER_MODE;
    private static final ModConfigSpec.BooleanValue ALLOW_FREE_RENDER_MODE;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_OFF;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_PER_BLOCK;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_TILED;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_STRETCHED;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_TOP_LAYER;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_TOP_LAYER_TEXTURED;
    private static final ModConfigSpec.BooleanValue ALLOW_TEXTURE_SUN_TOUCHED;
    private static final ModConfigSpec.BooleanValue ALLOW_BLOCK_CENTERING_ROD;
    private static final ModConfigSpec.BooleanValue ALLOW_ENTITY_CENTERING_ROD;
    private static final ModConfigSpec.IntValue MAX_CENTER_DISTANCE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push and pop nest the keys, so this one is stored as serverLimits.enableHolograms.
        builder.push("serverLimits");
        ENABLE_HOLOGRAMS = builder.comment("Master server-side holo toggle. Admins can also change this with /valvolin toggle on|off.")
                .define("enableHolograms", true);
        MAX_SCAN_SIZE = builder.comment("Maximum ValvoLin scan area width/depth accepted from clients.")
                .defineInRange("maxScanSize", 1024, 1, 1024);
        MAX_SCAN_HEIGHT = builder.comment("Maximum vertical scan height. A client value of 0 means auto; if auto would exceed this, it is clamped to this value.")
                .defineInRange("maxScanHeight", 1024, 1, 1024);
        MAX_DISPLAY_SIZE = builder.comment("Maximum rendered hologram display size accepted from clients.")
                .defineInRange("maxDisplaySize", 1024, 1, 1024);
        MAX_UPDATES_PER_SECOND = builder.comment("Maximum per-block update rate accepted from clients.")
                .defineInRange("maxUpdatesPerSecond", 10, 1, 10);
        MAX_OFFSET = builder.comment("Maximum absolute offset value accepted from clients.")
                .defineInRange("maxOffset", 64, 0, 64);
        // A free-text string with no validation here; blacklistedScanSizes parses it.
        BLACKLISTED_SCAN_SIZES = builder.comment("Comma-separated exact scan sizes to reject, for example: 256,512,1024")
                .define("blacklistedScanSizes", "");
        builder.pop();

        builder.push("renderModes");
        ALLOW_GRID_RENDER_MODE = builder.define("allowGrid", true);
        ALLOW_FREE_RENDER_MODE = builder.define("allowFree", true);
        builder.pop();

        builder.push("textureModes");
        ALLOW_TEXTURE_OFF = builder.define("allowOff", true);
        ALLOW_TEXTURE_PER_BLOCK = builder.define("allowPerBlock", true);
        ALLOW_TEXTURE_TILED = builder.define("allowTiledRegions", true);
        ALLOW_TEXTURE_STRETCHED = builder.define("allowStretchedRegions", true);
        ALLOW_TEXTURE_TOP_LAYER = builder.define("allowTopLayer", true);
        ALLOW_TEXTURE_TOP_LAYER_TEXTURED = builder.define("allowTopLayerTextured", true);
        ALLOW_TEXTURE_SUN_TOUCHED = builder.define("allowSunTouched", true);
        builder.pop();

        builder.push("centeringRod");
        ALLOW_BLOCK_CENTERING_ROD = builder.comment("Allow players to use the centering rod to target arbitrary block positions.")
                .define("allowBlockCentering", true);
        ALLOW_ENTITY_CENTERING_ROD = builder.comment("Allow players to use the centering rod to target entities.")
                .define("allowEntityCentering", true);
        MAX_CENTER_DISTANCE = builder.comment("Maximum distance, in blocks, between a ValvoLin block and a centering rod target.")
                .defineInRange("maxCenterDistance", 1024, 1, 4096);
        builder.pop();

        SPEC = builder.build();
    }

    private ValvoLinServerConfig() {
    }

    public static boolean hologramsEnabled() {
        return ENABLE_HOLOGRAMS.get();
    }

    public static void setHologramsEnabled(boolean enabled) {
        // save() writes the changed value to the config file so it persists.
        ENABLE_HOLOGRAMS.set(enabled);
        SPEC.save();
    }

    /**
     * Example: max 1024, blacklist {512, 511}, request 600 gives 600; request 512 steps to 511,
     * then to 510.
     */
    public static int clampScanSize(int requested) {
        int max = MAX_SCAN_SIZE.get();
        int clamped = clamp(requested, 1, max);
        Set<Integer> blacklisted = blacklistedScanSizes();
        // Step down to the next size that is not blacklisted, never below 1.
        while (blacklisted.contains(clamped) && clamped > 1) {
            clamped--;
        }
        return clamped;
    }

    /**
     * Zero or negative means auto. With max 256, auto on a 512 scan returns 256; on a 128 scan it
     * stays 0 (auto).
     */
    public static int clampScanHeight(int requested, int effectiveScanSize) {
        int max = MAX_SCAN_HEIGHT.get();
        if (requested <= 0) {
            return effectiveScanSize > max ? max : 0;
        }
        return clamp(requested, 1, max);
    }

    public static int clampDisplaySize(int requested) {
        return clamp(requested, 1, MAX_DISPLAY_SIZE.get());
    }

    public static int clampUpdatesPerSecond(int requested) {
        return clamp(requested, 1, MAX_UPDATES_PER_SECOND.get());
    }

    /**
     * Symmetric bound: with max 64, -100 becomes -64 and 70 becomes 64; max 0 forces 0.
     */
    public static float clampOffset(float requested) {
        int max = MAX_OFFSET.get();
        return Math.max(-max, Math.min(max, requested));
    }

    /**
     * A null request is treated as GRID before the allowed check.
     */
    public static ValvoLinBlockEntity.RenderMode allowedRenderMode(ValvoLinBlockEntity.RenderMode requested) {
        ValvoLinBlockEntity.RenderMode mode = requested == null ? ValvoLinBlockEntity.RenderMode.GRID : requested;
        if (isRenderModeAllowed(mode)) {
            return mode;
        }
        // Falls back in enum declaration order; e.g. FREE disallowed while GRID is allowed yields
        // GRID.
        for (ValvoLinBlockEntity.RenderMode fallback : ValvoLinBlockEntity.RenderMode.values()) {
            if (isRenderModeAllowed(fallback)) {
                return fallback;
            }
        }
        // Reached only when every render mode is disabled; GRID is then returned regardless.
        return ValvoLinBlockEntity.RenderMode.GRID;
    }

    /**
     * Same pattern as allowedRenderMode: null becomes OFF, then the first allowed constant in
     * declaration order, and OFF if none are allowed.
     */
    public static ValvoLinBlockEntity.TextureMode allowedTextureMode(ValvoLinBlockEntity.TextureMode requested) {
        ValvoLinBlockEntity.TextureMode mode = requested == null ? ValvoLinBlockEntity.TextureMode.OFF : requested;
        if (isTextureModeAllowed(mode)) {
            return mode;
        }
        for (ValvoLinBlockEntity.TextureMode fallback : ValvoLinBlockEntity.TextureMode.values()) {
            if (isTextureModeAllowed(fallback)) {
                return fallback;
            }
        }
        return ValvoLinBlockEntity.TextureMode.OFF;
    }

    public static boolean allowBlockCenteringRod() {
        return ALLOW_BLOCK_CENTERING_ROD.get();
    }

    public static boolean allowEntityCenteringRod() {
        return ALLOW_ENTITY_CENTERING_ROD.get();
    }

    public static int maxCenterDistance() {
        return MAX_CENTER_DISTANCE.get();
    }

    /**
     * Exhaustive switch over the enum; callers pass a non-null mode.
     */
    private static boolean isRenderModeAllowed(ValvoLinBlockEntity.RenderMode mode) {
        return switch (mode) {
            case GRID -> ALLOW_GRID_RENDER_MODE.get();
            case FREE -> ALLOW_FREE_RENDER_MODE.get();
        };
    }

    /**
     * Each texture mode maps to its own flag in the textureModes section.
     */
    private static boolean isTextureModeAllowed(ValvoLinBlockEntity.TextureMode mode) {
        return switch (mode) {
            case OFF -> ALLOW_TEXTURE_OFF.get();
            case PER_BLOCK -> ALLOW_TEXTURE_PER_BLOCK.get();
            case TILED -> ALLOW_TEXTURE_TILED.get();
            case STRETCHED -> ALLOW_TEXTURE_STRETCHED.get();
            case TOP_LAYER -> ALLOW_TEXTURE_TOP_LAYER.get();
            case TOP_LAYER_TEXTURED -> ALLOW_TEXTURE_TOP_LAYER_TEXTURED.get();
            case SUN_TOUCHED -> ALLOW_TEXTURE_SUN_TOUCHED.get();
        };
    }

    /**
     * Example: " 256, abc, -4,,512" yields {256, 512}: blanks are skipped, unparseable entries
     * become null, and nulls and values ≤ 0 are filtered out.
     */
    private static Set<Integer> blacklistedScanSizes() {
        return Arrays.stream(BLACKLISTED_SCAN_SIZES.get().split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(value -> {
                    try {
                        return Integer.parseInt(value.toLowerCase(Locale.ROOT));
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                })
                .filter(value -> value != null && value > 0)
                .collect(Collectors.toSet());
    }

    /**
     * Callers pass min 1 and a max that the config range keeps at 1 or more, so the result is
     * within [min, max].
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
