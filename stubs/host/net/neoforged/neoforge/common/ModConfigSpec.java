// Stand-in for NeoForge 21.1 (not served here): a config specification. Values are their defaults
// until the spec is loaded from a TOML file; a value missing from the file, of the wrong type or out
// of range is corrected to its default and the file is written again; save() writes the current values
// in their defined order.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path path;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public synchronized void load(Path file) {
        this.path = file;
        boolean corrected = !Files.exists(file);
        CommentedConfig config = TomlFormat.newConfig();
        if (!corrected) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config = new TomlParser().parse(reader);
            } catch (IOException exception) {
                throw new IllegalStateException("Could not read " + file, exception);
            }
        }
        for (ConfigValue<?> value : this.values) {
            corrected |= !value.read(config.get(value.path));
        }
        if (corrected) {
            this.save();
        }
    }

    public synchronized void save() {
        if (this.path == null) {
            return;
        }
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : this.values) {
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, " " + value.comment);
            }
        }
        try {
            Files.createDirectories(this.path.getParent());
            try (Writer writer = Files.newBufferedWriter(this.path)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not write " + this.path, exception);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * Adds the name as one key. NeoForge splits a dotted name such as "a.b" into nested
         * sections, and define does the same.
         */
        public Builder push(String path) {
            this.currentPath.add(path);
            return this;
        }

        public Builder pop() {
            this.currentPath.remove(this.currentPath.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return this.add(new BooleanValue(this.path(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return this.add(new ConfigValue<>(this.path(path), defaultValue, value -> defaultValue.getClass().isInstance(value)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return this.add(new IntValue(this.path(path), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(this.values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(this.currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = this.comment;
            this.comment = null;
            this.values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return this.path;
        }

        /**
         * Before load this returns the default. NeoForge throws IllegalStateException when a value
         * is read before its config is loaded.
         */
        public T get() {
            return this.value;
        }

        public void set(T value) {
            this.value = value;
        }

        protected T convert(Object raw) {
            @SuppressWarnings("unchecked")
            T converted = (T) raw;
            return converted;
        }

        boolean read(Object raw) {
            if (raw != null && this.validator.test(raw)) {
                this.value = this.convert(raw);
                return true;
            }
            this.value = this.defaultValue;
            return false;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            // Out-of-range numbers fall back to the default here. NeoForge clamps a number of the
            // right type to min or max, so 150 in a range of 0 to 100 becomes 100 there.
            super(path, defaultValue, value -> value instanceof Number number && number.longValue() >= min && number.longValue() <= max);
        }

        @Override
        protected Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }
}
