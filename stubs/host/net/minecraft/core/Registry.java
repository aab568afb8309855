// Stand-in for Minecraft 1.21.1 (not served here): an ordered registry of ids and entries.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    /**
     * Only duplicate ids throw here, so a value registered under a second id maps to that id in
     * getKey. Minecraft also throws on duplicate values.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (this.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + this.key.location());
        }
        this.byId.put(id, value);
        this.byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return this.byValue.get(value);
    }

    public T get(ResourceLocation id) {
        return this.byId.get(id);
    }

    public Set<ResourceLocation> keySet() {
        return this.byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        return this.byId.values().iterator();
    }
}
