// Stand-in for Minecraft 1.21.1 (not served here): a property over enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, List<T> values) {
        super(name, values);
    }
}
