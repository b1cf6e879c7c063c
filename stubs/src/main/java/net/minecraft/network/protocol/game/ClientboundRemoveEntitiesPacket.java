// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket (Minecraft 1.21.1): entity ids a client drops.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public IntList getEntityIds() {
        return entityIds;
    }

    @Override
    public String toString() {
        return "ClientboundRemoveEntitiesPacket" + entityIds;
    }
}
