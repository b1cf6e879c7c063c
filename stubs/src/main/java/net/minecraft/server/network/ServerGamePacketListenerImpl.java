// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.21.1): a player's connection. It keeps
// what was sent (tests read it), notes it for the host's traffic line and hands it to the player's client when there is one.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import standin.Traffic;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();
    private Consumer<Object> client;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) { deliver(packet, packetName(packet)); }

    /** Packets and payloads alike; {@code what} is how the traffic line names it. */
    public void deliver(Object message, String what) {
        if (disconnected) return;
        sent.add(message);
        Traffic.note("server -> " + player.getScoreboardName(), what);
        if (client != null) client.accept(message);
    }

    public List<Object> sent() { return sent; }

    public void setClient(Consumer<Object> client) { this.client = client; }

    public void disconnect() {
        disconnected = true;
        client = null;
    }

    public boolean isDisconnected() { return disconnected; }

    /** ClientboundLevelChunkWithLightPacket -> level_chunk_with_light. */
    public static String packetName(Object packet) {
        String n = packet.getClass().getSimpleName().replaceFirst("^Clientbound", "").replaceFirst("Packet$", "");
        return n.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
    }
}
