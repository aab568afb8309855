// Stand-in for Minecraft 1.21.1 (not served here): en_us translations read from every
// assets/<namespace>/lang/en_us.json on the classpath, for minecraft and each mod in a mods.toml.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModLoader;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return this.entries.getOrDefault(key, key);
    }

    /**
     * Reads only en_us, once, from classpath files rather than resource packs; when a key is in
     * several files, the last file read wins, and minecraft's files are read first.
     */
    private static Language load() {
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        Map<String, String> entries = new HashMap<>();
        try {
            namespaces.addAll(ModLoader.declaredModIds());
            for (String namespace : namespaces) {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (InputStream in = url.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read language files", exception);
        }
        return new Language(entries);
    }
}
