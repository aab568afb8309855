// Stand-in for Minecraft 1.21.1 (not served here): the vanilla creative tabs.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = create("building_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = create("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = create("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = create("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = create("tools_and_utilities");
    /**
     * Only five vanilla tabs exist in this stub; Minecraft has more, such as combat and food and
     * drinks.
     */
    public static final List<ResourceKey<CreativeModeTab>> VANILLA = List.of(BUILDING_BLOCKS, NATURAL_BLOCKS, FUNCTIONAL_BLOCKS, REDSTONE_BLOCKS, TOOLS_AND_UTILITIES);

    static {
        for (ResourceKey<CreativeModeTab> key : VANILLA) {
            BuiltInRegistries.CREATIVE_MODE_TAB.register(key.location(), CreativeModeTab.builder()
                .title(Component.translatable("itemGroup." + key.location().getPath()))
                .build());
        }
    }

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> create(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    public static ResourceKey<CreativeModeTab> keyOf(CreativeModeTab tab) {
        ResourceLocation id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        for (ResourceKey<CreativeModeTab> key : VANILLA) {
            if (key.location().equals(id)) {
                return key;
            }
        }
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }
}
