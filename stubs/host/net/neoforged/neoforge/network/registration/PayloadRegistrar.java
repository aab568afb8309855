// Stand-in for NeoForge 21.1 (not served here): keeps each payload type's codec and handler per direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The version is only stored, unlike NeoForge, which compares versions when a connection
 * negotiates.
 */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Registration<>(this.version, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Registration<>(this.version, codec, handler));
        return this;
    }

    public static Registration<?> toServer(ResourceLocation id) {
        return TO_SERVER.get(id);
    }

    public static Registration<?> toClient(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
