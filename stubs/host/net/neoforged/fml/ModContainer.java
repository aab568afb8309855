// Stand-in for NeoForge 21.1 (not served here): a loaded mod with its configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        this.configs.add(new ModConfig(type, spec, this.modId));
    }

    public List<ModConfig> getConfigs() {
        return this.configs;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        this.extensionPoints.put(point, extension);
    }

    /**
     * Returns null when nothing is registered for the point. NeoForge returns an Optional instead.
     */
    public <T> T getCustomExtension(Class<T> point) {
        return point.cast(this.extensionPoints.get(point));
    }
}
