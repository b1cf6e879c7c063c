// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket (Minecraft 1.21.1): tells a client to create an entity.
package net.minecraft.network.protocol.game;

import java.util.Locale;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final float xRot, yRot;

    /**
     * Ignores serverEntity and copies the entity's position and exact float angles; the game packs
     * each angle into a byte and also sends velocity and extra data.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "ClientboundAddEntityPacket[id=%d, type=%s, uuid=%s, pos=(%.2f, %.2f, %.2f), xRot=%.1f, yRot=%.1f]",
                id, type.getDescriptionId(), uuid, x, y, z, xRot, yRot);
    }
}
