// Stand-in for net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket (Minecraft 1.21.1): a client's chunk view radius.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheRadiusPacket implements Packet<ClientGamePacketListener> {
    private final int radius;

    public ClientboundSetChunkCacheRadiusPacket(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "ClientboundSetChunkCacheRadiusPacket[radius=" + radius + "]";
    }
}
