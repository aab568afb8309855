/*
 * Registers this mod's block, block item, rod item, block entity type and creative tab through
 * deferred registers, which the constructor attaches to the mod event bus. The constructor also
 * hooks up network registration, the server config, commands, a login handler that pushes policy
 * to each joining server player, and the rod's interaction handlers on the game event bus. A
 * config screen is registered only on the client distribution. Client setup queues
 * ValvoLinClient.init onto the main thread.
 */
package dev.valvolin;

import dev.valvolin.client.ValvoLinClient;
import dev.valvolin.client.config.ValvoLinEntityConfigScreen;
import dev.valvolin.network.ValvoLinNetwork;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(ValvoLinMod.MOD_ID)
public final class ValvoLinMod {
    public static final String MOD_ID = "valvolin";

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * Hardness 1.5 and blast resistance 6.0; light level 7 for every block state; noOcclusion
     * stops the block from hiding its neighbours' faces.
     */
    public static final DeferredHolder<Block, ValvoLinBlock> HOLO_MAP = BLOCKS.register("holo_map", () -> new ValvoLinBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN)
            .strength(1.5f, 6.0f)
            .lightLevel(state -> 7)
            .noOcclusion()));
    /**
     * HOLO_MAP.get() must stay inside the supplier: the holder is only bound once the block
     * registry has been filled, and blocks are registered before items.
     */
    public static final DeferredHolder<Item, BlockItem> HOLO_MAP_ITEM = ITEMS.register("holo_map", () -> new BlockItem(HOLO_MAP.get(), new Item.Properties()));
    /**
     * stacksTo(1) limits each stack to a single rod.
     */
    public static final DeferredHolder<Item, HoloCenteringRodItem> HOLO_CENTERING_ROD = ITEMS.register("holo_centering_rod", () -> new HoloCenteringRodItem(new Item.Properties().stacksTo(1)));

    /**
     * build(null) passes no data-fixer type; the type accepts only the HOLO_MAP block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ValvoLinBlockEntity>> HOLO_MAP_BLOCK_ENTITY = BLOCK_ENTITIES.register(
            "holo_map",
            () -> BlockEntityType.Builder.of(ValvoLinBlockEntity::new, HOLO_MAP.get()).build(null)
    );

    /**
     * The icon and contents are suppliers, so items are looked up only when the tab is built,
     * after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> HOLO_MAP_TAB = CREATIVE_TABS.register("holo_map", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.valvolin.holo_map"))
            .icon(() -> HOLO_MAP_ITEM.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                output.accept(HOLO_MAP_ITEM.get());
                output.accept(HOLO_CENTERING_ROD.get());
            })
            .build());

    /**
     * Each deferred register must be attached to the mod bus here, before registry events fire, or
     * its entries are never created.
     */
    public ValvoLinMod(IEventBus modBus, ModContainer modContainer) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        CREATIVE_TABS.register(modBus);
        modBus.addListener(ValvoLinNetwork::register);
        modBus.addListener(this::addCreative);
        // A SERVER config is loaded along with each world's server, so values read through
        // ValvoLinServerConfig depend on that having happened.
        modContainer.registerConfig(ModConfig.Type.SERVER, ValvoLinServerConfig.SPEC);

        // These listeners go on the game event bus (commands, login, interactions); the ones above
        // go on the mod bus (registration, setup, tab contents).
        NeoForge.EVENT_BUS.addListener(ValvoLinCommands::register);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(HoloCenteringRodItem::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(HoloCenteringRodItem::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(HoloCenteringRodItem::onEntityInteractSpecific);

        // The check keeps the client-only screen class from being referenced on a dedicated
        // server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modContainer.registerExtensionPoint(IConfigScreenFactory.class, (minecraft, parent) -> new ValvoLinEntityConfigScreen(parent));
        }
    }

    /**
     * Builds a ResourceLocation in this mod's namespace, e.g. id("x") gives valvolin:x.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Also adds both items to the vanilla Functional Blocks tab, so they appear there as well as
     * in HOLO_MAP_TAB.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(HOLO_MAP_ITEM.get());
            event.accept(HOLO_CENTERING_ROD.get());
        }
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check limits the send to server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            ValvoLinNetwork.sendPolicyTo(player);
        }
    }

    /**
     * Client-only subscriber on the mod bus; enqueueWork defers init to the main thread instead of
     * the parallel setup thread.
     */
    @EventBusSubscriber(modid = ValvoLinMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ClientEvents {
        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(ValvoLinClient::init);
        }
    }
}
