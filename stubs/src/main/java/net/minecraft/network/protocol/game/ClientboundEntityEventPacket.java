// Stand-in for net.minecraft.network.protocol.game.ClientboundEntityEventPacket (Minecraft 1.21.1): an entity status event (e.g. 3 = death) for a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }

    public byte getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return "ClientboundEntityEventPacket[entity=" + entityId + ", event=" + eventId + "]";
    }
}
