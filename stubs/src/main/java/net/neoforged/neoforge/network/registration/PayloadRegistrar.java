// Stand-in for NeoForge: net.neoforged.neoforge.network.registration.PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload handlers per direction in static maps that the in-memory connection reads. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
                                                              IPayloadHandler<T> handler, String version) {
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    /** Handlers run on the client, keyed by payload type. */
    public static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    /** Handlers run on the server, keyed by payload type. */
    public static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    /**
     * Handlers land in the static maps, which every registrar shares, rather than in NeoForge's
     * network registry.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
                                                                        IPayloadHandler<T> handler) {
        put(TO_CLIENT, new Registration<>(type, codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
                                                                        IPayloadHandler<T> handler) {
        put(TO_SERVER, new Registration<>(type, codec, handler, version));
        return this;
    }

    private static void put(Map<CustomPacketPayload.Type<?>, Registration<?>> map, Registration<?> r) {
        if (map.putIfAbsent(r.type(), r) != null) throw new IllegalStateException("Payload registered twice: " + r.type());
    }
}
