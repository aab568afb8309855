// Stand-in for NeoForge 21.1 (not served here): entries a mod registers when their registry opens.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(BuiltInRegistries.byKey(key), namespace);
    }

    /**
     * Has no duplicate-name check or too-late check, unlike NeoForge, which throws in both cases.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(this.namespace, name));
        this.entries.put(holder, supplier);
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (event.getRegistry() != this.registry) {
            return;
        }
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : this.entries.entrySet()) {
            DeferredHolder<T, T> holder = (DeferredHolder<T, T>) entry.getKey();
            holder.bind(this.registry.register(holder.getId(), entry.getValue().get()));
        }
    }
}
