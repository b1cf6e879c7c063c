// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (Minecraft 1.21.1): an entity's absolute position and rotation.
package net.minecraft.network.protocol.game;

import java.util.Locale;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final float yRot, xRot;
    private final boolean onGround;

    /**
     * Keeps exact float angles; the game packs each into a byte, so its getyRot and getxRot return
     * multiples of 360/256 degrees.
     */
    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        this.onGround = entity.onGround();
    }

    public int getId() {
        return id;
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

    public float getyRot() {
        return yRot;
    }

    public float getxRot() {
        return xRot;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "ClientboundTeleportEntityPacket[id=%d, pos=(%.2f, %.2f, %.2f), yRot=%.1f, xRot=%.1f, onGround=%b]",
                id, x, y, z, yRot, xRot, onGround);
    }
}
