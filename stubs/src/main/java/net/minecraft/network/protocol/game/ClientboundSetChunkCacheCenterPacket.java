// Stand-in for net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket (Minecraft 1.21.1): the chunk a client keeps its view around.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheCenterPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;

    public ClientboundSetChunkCacheCenterPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "ClientboundSetChunkCacheCenterPacket[x=" + x + ", z=" + z + "]";
    }
}
