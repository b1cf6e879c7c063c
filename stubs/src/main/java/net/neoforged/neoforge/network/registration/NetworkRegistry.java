// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge 21.1): the registered payloads. Every
// payload sent is encoded with its registered codec into real bytes and decoded on the other side, as the wire does.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                        IPayloadHandler<?> handler, boolean toServer, boolean toClient, String version) {
        public String direction() { return toServer && toClient ? "both ways" : toServer ? "to server" : "to client"; }
    }

    /**
     * Unlike NeoForge, which refuses payloads registered after its registration phase and compares
     * payload versions when client and server connect, this stub accepts entries at any time and
     * only records the version.
     */
    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, boolean toServer, boolean toClient, String version) {
        if (ENTRIES.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        ENTRIES.put(type.id(), new Entry(type, codec, handler, toServer, toClient, version));
    }

    public static Collection<Entry> entries() { return ENTRIES.values(); }

    public static void clear() { ENTRIES.clear(); }

    /** Encodes and decodes a payload for one direction; a payload not registered for it can't be sent, as in the real one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CustomPacketPayload transmit(CustomPacketPayload payload, boolean toServer) {
        Entry e = ENTRIES.get(payload.type().id());
        if (e == null || (toServer ? !e.toServer : !e.toClient)) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec) e.codec).encode(buf, payload);
        return (CustomPacketPayload) ((StreamCodec) e.codec).decode(buf);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        ((IPayloadHandler) ENTRIES.get(payload.type().id()).handler).handle(payload, context);
    }
}
