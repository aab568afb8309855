// Stand-in for Minecraft 1.21.1 (not served here): a button that cycles through values, shown as "Name: Value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> onOffBuilder() {
        return new Builder<Boolean>(value -> Component.translatable(value ? "options.on" : "options.off")).withValues(true, false);
    }

    public T getValue() {
        return this.values.get(this.index);
    }

    @Override
    public void onPress() {
        // Always steps forward; Minecraft steps backward when Shift is held.
        this.index = (this.index + 1) % this.values.size();
        this.updateMessage();
        this.onValueChange.onValueChange(this, this.getValue());
    }

    private void updateMessage() {
        this.setMessage(Component.literal(this.name.getString() + ": " + this.valueStringifier.apply(this.getValue()).getString()));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // An empty value list fails with IndexOutOfBoundsException when the constructor builds
            // the label; Minecraft's create throws IllegalStateException instead.
            int index = Math.max(0, this.values.indexOf(this.initialValue));
            return new CycleButton<>(x, y, width, height, name, this.values, index, this.valueStringifier, onValueChange);
        }
    }
}
