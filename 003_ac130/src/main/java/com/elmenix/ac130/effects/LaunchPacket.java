/*
 * Carries a launch request from client to server and turns it into a spawned ElmenixPlane on the
 * server thread. The handler validates the position and requires RemoteItemUtil.consumeRemote to
 * succeed. It then removes the sender's earlier planes, force-loads the target chunk and launches
 * the new plane in the mode picked by mode. Field order in encode, decode and the twelve-argument
 * constructor must match one to one.
 */
package com.elmenix.ac130.effects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 → 服务端：确认出击时发送。
 * <p>
 * 服务端收到后在指定位置生成 ElmenixPlane，并按模式使其出击。
 */
public class LaunchPacket {
    private final double posX, posY, posZ;
    private final float yaw;
    private final double speed;
    private final int ticket;

    // 轨道模式参数
    private final int mode;
    private final double orbitRadius, orbitHeight, orbitSpeed;
    private final int orbitTicks;
    private final String routeName;

    /**
     * Straight-launch form: mode 0, zero orbit values, orbitTicks -1 and an empty route name.
     */
    public LaunchPacket(double posX, double posY, double posZ, float yaw, double speed, int ticket) {
        this(posX, posY, posZ, yaw, speed, ticket, 0, 0, 0, 0, -1, "");
    }

    public LaunchPacket(double posX, double posY, double posZ, float yaw, double speed, int ticket,
                        int mode, double orbitRadius, double orbitHeight, double orbitSpeed, int orbitTicks) {
        this(posX, posY, posZ, yaw, speed, ticket, mode, orbitRadius, orbitHeight, orbitSpeed, orbitTicks, "");
    }

    public LaunchPacket(double posX, double posY, double posZ, float yaw, double speed, int ticket,
                        int mode, double orbitRadius, double orbitHeight, double orbitSpeed, int orbitTicks,
                        String routeName) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.speed = speed;
        this.ticket = ticket;
        this.mode = mode;
        this.orbitRadius = orbitRadius;
        this.orbitHeight = orbitHeight;
        this.orbitSpeed = orbitSpeed;
        this.orbitTicks = orbitTicks;
        // A null route name becomes "" so encode always has a string to pass to writeUtf.
        this.routeName = routeName == null ? "" : routeName;
    }

    public static void encode(LaunchPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.posX);
        buf.writeDouble(msg.posY);
        buf.writeDouble(msg.posZ);
        buf.writeFloat(msg.yaw);
        buf.writeDouble(msg.speed);
        buf.writeVarInt(msg.ticket);
        buf.writeVarInt(msg.mode);
        buf.writeDouble(msg.orbitRadius);
        buf.writeDouble(msg.orbitHeight);
        buf.writeDouble(msg.orbitSpeed);
        buf.writeVarInt(msg.orbitTicks);
        // writeUtf and readUtf both cap the route name at 512 characters, so a longer name fails
        // to encode.
        buf.writeUtf(msg.routeName, 512);
    }

    public static LaunchPacket decode(FriendlyByteBuf buf) {
        return new LaunchPacket(
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readDouble(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt(),
                buf.readUtf(512)
        );
    }

    public static void handle(LaunchPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ServerLevel level = player.serverLevel();
            // Rejects NaN or infinite coordinates and then any X/Z outside the world border; both
            // checks come before consumeRemote, so a rejected request never reaches it.
            if (!Double.isFinite(msg.posX) || !Double.isFinite(msg.posY) || !Double.isFinite(msg.posZ)) return;
            if (!level.getWorldBorder().isWithinBounds(msg.posX, msg.posZ)) return;
            if (!RemoteItemUtil.consumeRemote(player)) return;
            ChunkStreamer.setPreferredRadius(player.getUUID(), msg.ticket);
            // Old planes are removed before the new one is added, so the new plane, which gets the
            // same owner, is not caught by discardOwnedStrikes.
            discardOwnedStrikes(level, player);

            // Math.floor before the int cast rounds negatives down. For example, posX -17.2
            // becomes -18, and -18 >> 4 gives chunk -2, which is the chunk that contains the
            // point.
            int x = (int) Math.floor(msg.posX);
            int z = (int) Math.floor(msg.posZ);
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            // The target chunk is forced and then loaded synchronously with getChunk before the
            // plane is created and added there.
            level.setChunkForced(chunkX, chunkZ, true);
            level.getChunk(chunkX, chunkZ);

            ElmenixPlane plane = ElmenixEntities.PLANE_ENTITY.get().create(level);
            if (plane == null) return;

            plane.setPos(msg.posX, msg.posY, msg.posZ);
            plane.setOwnerUUID(player.getUUID());
            // mode 1 orbits using the orbit fields and mode 2 follows the named route. Every other
            // value, including the default 0, launches straight along yaw at speed.
            if (msg.mode == 1) {
                plane.setYRot(msg.yaw);
                plane.launchOrbit(msg.orbitRadius, msg.orbitHeight, msg.orbitSpeed, msg.speed, msg.orbitTicks);
            } else if (msg.mode == 2) {
                plane.launchRoute(msg.routeName, msg.yaw, msg.speed);
            } else {
                plane.launch(msg.yaw, msg.speed);
            }
            level.addFreshEntity(plane);
        });
        context.setPacketHandled(true);
    }

    /**
     * Searches for ElmenixPlane entities within 2,000,000 blocks of the player's bounding box in
     * this level only, and discards those whose owner UUID equals the player's.
     */
    static void discardOwnedStrikes(ServerLevel level, ServerPlayer player) {
        for (ElmenixPlane plane : level.getEntitiesOfClass(
                ElmenixPlane.class,
                player.getBoundingBox().inflate(2_000_000.0D))) {
            if (player.getUUID().equals(plane.getOwnerUUID())) {
                plane.discard();
            }
        }
    }
}
