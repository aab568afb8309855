// Stand-in for Minecraft 1.21.1 (not served here): a named-tag compound.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps plain Java values rather than Tag objects; a UUID is kept as a UUID object, where the game
 * stores it as an array of four ints.
 */
public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return this.tags.keySet();
    }

    public boolean contains(String key) {
        return this.tags.containsKey(key);
    }

    public void putInt(String key, int value) {
        this.tags.put(key, value);
    }

    public void putFloat(String key, float value) {
        this.tags.put(key, value);
    }

    public void putDouble(String key, double value) {
        this.tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        this.tags.put(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        this.tags.put(key, value);
    }

    public void putUUID(String key, UUID value) {
        this.tags.put(key, value);
    }

    public int getInt(String key) {
        return this.tags.get(key) instanceof Number number ? number.intValue() : 0;
    }

    public float getFloat(String key) {
        return this.tags.get(key) instanceof Number number ? number.floatValue() : 0.0F;
    }

    public double getDouble(String key) {
        return this.tags.get(key) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public boolean getBoolean(String key) {
        return this.tags.get(key) instanceof Number number && number.byteValue() != 0;
    }

    public String getString(String key) {
        return this.tags.get(key) instanceof String value ? value : "";
    }

    public boolean hasUUID(String key) {
        return this.tags.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        return (UUID) this.tags.get(key);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, value) -> copy.tags.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        return this.tags.toString();
    }
}
