// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge 21.1): sends payloads between the client and the
// server of the stand-in. The receiving side handles them on its own thread at its next tick.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads outside of a world");
        connection.sendToServer(NetworkRegistry.transmit(payload, true));
        for (CustomPacketPayload p : payloads) connection.sendToServer(NetworkRegistry.transmit(p, true));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.deliver(NetworkRegistry.transmit(payload, false), payload.type().id().toString());
        // Extra payloads go out one by one here, while NeoForge wraps several payloads in one
        // bundle packet.
        for (CustomPacketPayload p : payloads) player.connection.deliver(NetworkRegistry.transmit(p, false), p.type().id().toString());
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads without a server");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }
}
