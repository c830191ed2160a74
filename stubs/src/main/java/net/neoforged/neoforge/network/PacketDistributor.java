// Stand-in for NeoForge: net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads through the in-memory connection the launcher installs in {@link #transport}. */
public final class PacketDistributor {
    /** The connection between the sides; set by the launcher. */
    public interface Transport {
        void toClient(ServerPlayer player, CustomPacketPayload payload);

        void toServer(CustomPacketPayload payload);

        void toAllPlayers(CustomPacketPayload payload);
    }

    public static volatile Transport transport;

    private PacketDistributor() {
    }

    private static Transport transport() {
        Transport t = transport;
        // With no transport set, sending throws here, unlike NeoForge, which sends over the
        // network connection.
        if (t == null) throw new IllegalStateException("No connection to send payloads on");
        return t;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Transport t = transport();
        t.toClient(player, payload);
        for (CustomPacketPayload p : more) t.toClient(player, p);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Transport t = transport();
        t.toServer(payload);
        for (CustomPacketPayload p : more) t.toServer(p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        Transport t = transport();
        t.toAllPlayers(payload);
        for (CustomPacketPayload p : more) t.toAllPlayers(p);
    }
}
