/*
 * Keeps client-side render toggles, a flag per entity type plus four global settings, in static
 * state backed by a plain key=value text file in the config directory. Every public getter and
 * setter first calls ensureLoaded, which reads the file once, adds any registered entity type
 * missing from the map as disabled, and rewrites the file; later calls only add newly registered
 * types. Each setter changes the in-memory value and then rewrites the whole file at once. The
 * non-texture flag and the forced texture mode are kept in step, because mode OFF counts as the
 * non-texture flag.
 */
package dev.valvolin.client.config;

import dev.valvolin.ValvoLinBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.FMLPaths;

public final class ValvoLinEntityConfig {
    /**
     * Resolved once, when the class initialises, against the loader's config directory.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("valvolin-entities.txt");
    private static final String FORCE_NON_TEXTURE_KEY = "forceNonTexture";
    private static final String FORCE_TEXTURE_MODE_KEY = "forceTextureMode";
    private static final String DISABLE_HOLOGRAMS_KEY = "disableHolograms";
    private static final String FPS_SAFETY_KEY = "fpsSafety";
    /**
     * Insertion order sets the order of the file and of the config screen: registry types go in
     * first, then ids found only in the file. A file value for an id already present changes the
     * value but not its position.
     */
    private static final Map<ResourceLocation, Boolean> ENTITY_TOGGLES = new LinkedHashMap<>();
    private static boolean forceNonTexture;
    /**
     * Null means no forced mode; save writes it as PER_BLOCK_PER_HOLO.
     */
    @Nullable
    private static ValvoLinBlockEntity.TextureMode forcedTextureMode = null;
    private static boolean disableHolograms;
    /**
     * Stays true when the file has no fpsSafety line.
     */
    private static boolean fpsSafety = true;
    private static boolean loaded;

    private ValvoLinEntityConfig() {
    }

    /**
     * Types with no entry count as disabled.
     */
    public static boolean isEnabled(final Entity entity) {
        ensureLoaded();
        final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return ENTITY_TOGGLES.getOrDefault(id, false);
    }

    /**
     * The disableHolograms switch overrides every per-entity toggle.
     */
    public static boolean hasAnyEnabled() {
        ensureLoaded();
        if (disableHolograms) return false;
        for (final boolean enabled : ENTITY_TOGGLES.values()) {
            if (enabled) return true;
        }
        return false;
    }

    /**
     * Returns the live backing map, so writes made through it are not saved until some setter
     * calls save.
     */
    public static Map<ResourceLocation, Boolean> entries() {
        ensureLoaded();
        return ENTITY_TOGGLES;
    }

    /**
     * Each toggle rewrites the whole file.
     */
    public static void set(final ResourceLocation id, final boolean enabled) {
        ensureLoaded();
        ENTITY_TOGGLES.put(id, enabled);
        save();
    }

    public static boolean forceNonTexture() {
        ensureLoaded();
        // True when either setting asks for it, e.g. flag false but mode OFF still gives true.
        return forceNonTexture || forcedTextureMode == ValvoLinBlockEntity.TextureMode.OFF;
    }

    public static void setForceNonTexture(final boolean enabled) {
        ensureLoaded();
        forceNonTexture = enabled;
        // Clearing the flag while the mode is OFF also drops the mode to null; otherwise
        // forceNonTexture() would keep returning true.
        if (!enabled && forcedTextureMode == ValvoLinBlockEntity.TextureMode.OFF) forcedTextureMode = null;
        save();
    }

    @Nullable
    public static ValvoLinBlockEntity.TextureMode forcedTextureMode() {
        ensureLoaded();
        return forcedTextureMode;
    }

    public static void setForcedTextureMode(@Nullable final ValvoLinBlockEntity.TextureMode mode) {
        ensureLoaded();
        forcedTextureMode = mode;
        // Any mode other than OFF, null included, clears the flag.
        forceNonTexture = mode == ValvoLinBlockEntity.TextureMode.OFF;
        save();
    }

    public static boolean disableHolograms() {
        ensureLoaded();
        return disableHolograms;
    }

    public static void setDisableHolograms(final boolean enabled) {
        ensureLoaded();
        disableHolograms = enabled;
        save();
    }

    public static boolean fpsSafety() {
        ensureLoaded();
        return fpsSafety;
    }

    public static void setFpsSafety(final boolean enabled) {
        ensureLoaded();
        fpsSafety = enabled;
        save();
    }

    public static void ensureLoaded() {
        if (loaded) {
            // On later calls the file is not read again; only types registered since the last call
            // are added.
            addMissingEntityTypes();
            return;
        }
        // Set before parsing, so a read that fails is not retried on every call.
        loaded = true;
        addMissingEntityTypes();
        if (Files.exists(CONFIG_PATH)) {
            try {
                for (final String line : Files.readAllLines(CONFIG_PATH)) {
                    final String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                    // The limit of 2 keeps any further '=' in the value; lines with no '=' are
                    // skipped.
                    final String[] parts = trimmed.split("=", 2);
                    if (parts.length != 2) continue;
                    final String key = parts[0].trim();
                    if (FORCE_NON_TEXTURE_KEY.equals(key)) {
                        // Boolean.parseBoolean gives true only for "true", ignoring case; anything
                        // else reads as false.
                        forceNonTexture = Boolean.parseBoolean(parts[1].trim());
                    } else if (FORCE_TEXTURE_MODE_KEY.equals(key)) {
                        forcedTextureMode = parseForcedTextureMode(parts[1].trim());
                    } else if (DISABLE_HOLOGRAMS_KEY.equals(key)) {
                        disableHolograms = Boolean.parseBoolean(parts[1].trim());
                    } else if (FPS_SAFETY_KEY.equals(key)) {
                        fpsSafety = Boolean.parseBoolean(parts[1].trim());
                    } else {
                        final boolean value = Boolean.parseBoolean(parts[1].trim());
                        try {
                            // A key that is not a valid resource location throws and that line is
                            // dropped.
                            ENTITY_TOGGLES.put(ResourceLocation.parse(key), value);
                        } catch (final RuntimeException ignored) {
                        }
                    }
                }
            } catch (final IOException | RuntimeException ignored) {
            }
        }
        // The legacy non-texture flag takes precedence over the stored texture mode
        if (forceNonTexture) {
            // E.g. forceNonTexture=true with forceTextureMode=TILED ends up with mode OFF.
            forcedTextureMode = ValvoLinBlockEntity.TextureMode.OFF;
        }
        addMissingEntityTypes();
        // Writes the file back in canonical form, so comments and unparsable lines from the old
        // file are dropped.
        save();
    }

    @Nullable
    private static ValvoLinBlockEntity.TextureMode parseForcedTextureMode(final String value) {
        // Empty, PER_BLOCK_PER_HOLO (what save writes for null) and DEFAULT all mean no forced
        // mode, as does any unknown name.
        if (value.isEmpty() || "PER_BLOCK_PER_HOLO".equalsIgnoreCase(value) || "DEFAULT".equalsIgnoreCase(value)) return null;
        try {
            return ValvoLinBlockEntity.TextureMode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void addMissingEntityTypes() {
        for (final EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // putIfAbsent keeps values already read from the file.
            ENTITY_TOGGLES.putIfAbsent(id, false);
        }
    }

    /**
     * Write failures are ignored; the in-memory state stays as set.
     */
    private static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            StringBuilder builder = new StringBuilder("# ValvoLin client toggles\n");
            builder.append(FORCE_NON_TEXTURE_KEY).append('=').append(forceNonTexture).append('\n');
            // Null is written as PER_BLOCK_PER_HOLO, which parseForcedTextureMode reads back as
            // null.
            builder.append(FORCE_TEXTURE_MODE_KEY).append('=').append(forcedTextureMode == null ? "PER_BLOCK_PER_HOLO" : forcedTextureMode.name()).append('\n');
            builder.append(DISABLE_HOLOGRAMS_KEY).append('=').append(disableHolograms).append('\n');
            builder.append(FPS_SAFETY_KEY).append('=').append(fpsSafety).append('\n');
            builder.append('\n').append("# ValvoLin entity rendering toggles\n");
            for (final Map.Entry<ResourceLocation, Boolean> entry : ENTITY_TOGGLES.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            Files.writeString(CONFIG_PATH, builder.toString());
        } catch (final IOException ignored) {
        }
    }
}
