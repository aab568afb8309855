// Stand-in for NeoForge 21.1 (not served here): loads one mod class as the loader does. It reads
// META-INF/neoforge.mods.toml, checks the @Mod id against it, builds the mod bus, constructs the mod
// with (bus, container), registers the mod class's nested @EventBusSubscriber classes for the client,
// then posts registration of each registry, payload registration, client setup and the creative tabs.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {
    }

    public static ModContainer load(Class<?> modClass) {
        Bootstrap.bootStrap();
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        }
        if (!declaredModIds().contains(mod.value())) {
            throw new IllegalStateException("Mod id " + mod.value() + " is not declared in any META-INF/neoforge.mods.toml");
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(mod.value());
        try {
            // Only a public (IEventBus, ModContainer) constructor is accepted here. NeoForge also
            // accepts other mixes of the bus, the container and the Dist.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct " + modClass, exception);
        }
        // Registers subscribers from the mod class's nested classes only, and ignores their modid.
        // NeoForge finds @EventBusSubscriber classes anywhere in the mod's files.
        for (Class<?> nested : modClass.getDeclaredClasses()) {
            EventBusSubscriber subscriber = nested.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(nested);
            }
        }

        for (Registry<?> registry : BuiltInRegistries.REGISTRATION_ORDER) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Runs client setup on the calling thread, with enqueued work run at once afterwards.
            // NeoForge runs setup in parallel and the enqueued work later on the main thread.
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            modBus.post(new BuildCreativeModeTabContentsEvent(tab, CreativeModeTabs.keyOf(tab)));
        }
        return container;
    }

    public static List<String> declaredModIds() {
        try {
            List<String> ids = new java.util.ArrayList<>();
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    List<Config> mods = toml.get("mods");
                    if (mods != null) {
                        mods.forEach(entry -> ids.add(entry.get("modId")));
                    }
                }
            }
            return ids;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read mods.toml", exception);
        }
    }
}
