/*
 * Handles a client request to spawn a gunship. The player must hold a beacon item, and one is
 * consumed. The requested view distance is stored in ChunkStreamer and the player's existing
 * planes are removed. The spawn chunk is force-loaded, then a FlightEntity is created, given its
 * owner, launched in one of three flight modes and added to the level. removeOwned is also used by
 * DespawnPayload.
 */
package com.elmenix.ac130.core;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端 → 服务端：召唤炮艇。 */
public record SpawnPayload(double x, double y, double z, float yaw, double speed, int viewDistance,
                           int mode, double centerX, double centerZ, double radius, int dir, String route) implements CustomPacketPayload {

    public static final Type<SpawnPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix_spawn"));

    public static final StreamCodec<FriendlyByteBuf, SpawnPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SpawnPayload::write, SpawnPayload::new);

    /**
     * Straight-flight form: mode 0, orbit fields zero, dir -1 and an empty route.
     */
    public SpawnPayload(double x, double y, double z, float yaw, double speed, int viewDistance) {
        this(x, y, z, yaw, speed, viewDistance, 0, 0, 0, 0, -1, "");
    }

    /**
     * Orbit-capable form without a route string.
     */
    public SpawnPayload(double x, double y, double z, float yaw, double speed, int viewDistance,
                        int mode, double cx, double cz, double r, int dir) {
        this(x, y, z, yaw, speed, viewDistance, mode, cx, cz, r, dir, "");
    }

    public SpawnPayload {
        // Every constructor, including the buffer one, passes through here, so route is never null
        // when writeUtf runs.
        if (route == null) route = "";
    }

    private SpawnPayload(FriendlyByteBuf buf) {
        // Read order must mirror write exactly; the route is limited to 512 characters on both
        // sides.
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readDouble(),
                buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readVarInt(), buf.readUtf(512));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeDouble(speed);
        buf.writeVarInt(viewDistance);
        buf.writeVarInt(mode);
        buf.writeDouble(centerX);
        buf.writeDouble(centerZ);
        buf.writeDouble(radius);
        buf.writeVarInt(dir);
        buf.writeUtf(route, 512);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpawnPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // 两手都无炮艇信标则不生成；非创造模式消耗一个。
        if (!ElmenixItemHelper.consumeElmenixItem(player)) return;

        ServerLevel level = player.serverLevel();
        // The override is recorded before any plane exists.
        ChunkStreamer.setViewDistanceOverride(player.getUUID(), payload.viewDistance);

        // Removing first means a new spawn replaces the player's previous planes found by the
        // search in removeOwned.
        removeOwned(level, player);

        // Flooring before the shift keeps negative positions correct: x -0.5 floors to -1, and -1
        // >> 4 is chunk -1, whereas a plain cast would give 0.
        int cx = (int) Math.floor(payload.x) >> 4;
        int cz = (int) Math.floor(payload.z) >> 4;
        level.setChunkForced(cx, cz, true);
        // 生成前同步加载出生点所在区块。
        level.getChunk(cx, cz);

        EntityType<?> type = ElmenixEntities.elmenixPlane.get();
        // create may return null, in which case nothing is added.
        FlightEntity plane = (FlightEntity) type.create(level);
        if (plane == null) return;
        plane.setPos(payload.x, payload.y, payload.z);
        plane.setOwnerUUID(player.getUUID());
        // Mode 1 orbits (centerX, centerZ) with the given radius and dir. Mode 2 follows the route
        // string. Any other value, including 0, flies straight along yaw. Only mode 1 sets the
        // rotation directly before launching.
        if (payload.mode == 1) {
            plane.setYRot(payload.yaw);
            plane.launchOrbit(payload.centerX, payload.centerZ, payload.radius, payload.speed, payload.dir);
        } else if (payload.mode == 2) {
            plane.launchRoute(payload.route, payload.yaw, payload.speed);
        } else {
            plane.launch(payload.yaw, payload.speed);
        }
        level.addFreshEntity(plane);
    }

    static void removeOwned(ServerLevel level, ServerPlayer player) {
        // The search box grows 2,000,000 blocks in every direction around the player but covers
        // only this level; planes in other dimensions are not matched.
        List<FlightEntity> mine = level.getEntitiesOfClass(FlightEntity.class,
                player.getBoundingBox().inflate(2.0E6),
                f -> player.getUUID().equals(f.getOwnerUUID()));
        for (FlightEntity f : mine) {
            f.discard();
        }
    }
}
