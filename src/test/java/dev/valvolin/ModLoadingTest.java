/*
 * Loads the mod into a Host and, in one pass, checks its registrations. The block, both items and
 * the block entity type must sit under the mod's ids, and both items must appear in the mod's tab
 * and in the functional blocks tab. Both payloads must be registered, the first config must be a
 * server config named valvolin-server.toml, and a renderer must exist. Once the server starts, the
 * command must exist, and opening the mod list config must show the entity config screen.
 */
package dev.valvolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvolin.client.config.ValvoLinEntityConfigScreen;
import dev.valvolin.network.UpdateValvoLinPacket;
import dev.valvolin.network.ValvoLinPolicyPacket;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import standin.Host;

class ModLoadingTest {
    @Test
    void loadingTheModRegistersEveryPart() throws Exception {
        Host host = Host.load(ValvoLinMod.class);

        assertEquals(ValvoLinMod.HOLO_MAP.get(), BuiltInRegistries.BLOCK.get(ValvoLinMod.id("holo_map")));
        assertEquals(ValvoLinMod.HOLO_MAP_ITEM.get(), BuiltInRegistries.ITEM.get(ValvoLinMod.id("holo_map")));
        assertEquals(ValvoLinMod.HOLO_CENTERING_ROD.get(), BuiltInRegistries.ITEM.get(ValvoLinMod.id("holo_centering_rod")));
        assertEquals(ValvoLinMod.HOLO_MAP_BLOCK_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ValvoLinMod.id("holo_map")));

        List<Item> ownTab = items(ValvoLinMod.HOLO_MAP_TAB.get().getDisplayItems());
        // The mod's own tab must list exactly the map and then the rod, in that order.
        assertEquals(List.of(ValvoLinMod.HOLO_MAP_ITEM.get(), ValvoLinMod.HOLO_CENTERING_ROD.get()), ownTab);
        List<Item> functional = items(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.FUNCTIONAL_BLOCKS.location()).getDisplayItems());
        assertTrue(functional.containsAll(ownTab));

        assertNotNull(PayloadRegistrar.toServer(UpdateValvoLinPacket.TYPE.id()));
        assertNotNull(PayloadRegistrar.toClient(ValvoLinPolicyPacket.TYPE.id()));
        assertEquals(ModConfig.Type.SERVER, host.container.getConfigs().get(0).getType());
        assertEquals("valvolin-server.toml", host.container.getConfigs().get(0).getFileName());
        assertNotNull(BlockEntityRenderers.get(ValvoLinMod.HOLO_MAP_BLOCK_ENTITY.get()));

        // The command tree is only built once the server starts, since registration goes through
        // RegisterCommandsEvent.
        host.startServer();
        assertNotNull(host.server.getCommands().getRoot().getChild("valvolin"));

        host.openModListConfig();
        assertInstanceOf(ValvoLinEntityConfigScreen.class, host.minecraft.screen);
    }

    /**
     * Maps stacks to their items so that tab contents compare by item alone.
     */
    private static List<Item> items(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).toList();
    }
}
