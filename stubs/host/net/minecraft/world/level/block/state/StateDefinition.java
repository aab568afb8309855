// Stand-in for Minecraft 1.21.1 (not served here): the properties and states of a block.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<S> states;

    StateDefinition(List<S> states) {
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return this.states;
    }

    public S any() {
        return this.states.get(0);
    }

    public static class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        /**
         * Drops the owner. Minecraft's builder keeps it so that it can create the owner's states.
         */
        public Builder(O owner) {
        }

        public Builder<O, S> add(Property<?>... added) {
            this.properties.addAll(List.of(added));
            return this;
        }

        public List<Property<?>> properties() {
            return this.properties;
        }
    }
}
