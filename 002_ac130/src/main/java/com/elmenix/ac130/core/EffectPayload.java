/*
 * Describes a visual-only weapon effect as a kind code, a start point, an end point and an id. One
 * handler serves both directions. On the server, a packet from a player is relayed unchanged to
 * players near the start point. On a client it is passed to PacketHandlers.handleEffect. Nothing
 * in this file changes world state.
 */
package com.elmenix.ac130.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 纯视觉轨迹演出事件包：服务端收到后转发给附近玩家，客户端收到后播放。 */
public record EffectPayload(int kind, double fx, double fy, double fz, double tx, double ty, double tz,
                            int id) implements CustomPacketPayload {

    /**
     * Kinds travel through writeByte and come back from the signed readByte, so only values from
     * -128 to 127 survive the round trip; the codes 0 to 5 here do.
     */
    public static final int GATLING = 0;
    public static final int GATLING_STOP = 1;
    public static final int BOFORS = 2;
    public static final int HELLFIRE = 3;
    /** 导弹飞行位姿更新 */
    public static final int MISSILE_POS = 4;
    /** 导弹结束 */
    public static final int MISSILE_END = 5;

    /**
     * Relay radius in blocks around (fx, fy, fz); for example, a player 401 blocks from the start
     * point receives nothing.
     */
    private static final double BROADCAST_RANGE = 400.0;

    public EffectPayload(int kind, Vec3 from, Vec3 to, int id) {
        this(kind, from.x, from.y, from.z, to.x, to.y, to.z, id);
    }

    public static final Type<EffectPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix_effect"));

    public static final StreamCodec<FriendlyByteBuf, EffectPayload> STREAM_CODEC =
            CustomPacketPayload.codec(EffectPayload::write, EffectPayload::new);

    private EffectPayload(FriendlyByteBuf buf) {
        // Read order must mirror write: the kind byte, the six coordinates as doubles, then the id
        // as a VarInt.
        this(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeDouble(fx);
        buf.writeDouble(fy);
        buf.writeDouble(fz);
        buf.writeDouble(tx);
        buf.writeDouble(ty);
        buf.writeDouble(tz);
        // VarInt uses one byte for ids 0 to 127 but five bytes for any negative id.
        buf.writeVarInt(id);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(EffectPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // The sender is passed as the excluded player, so it does not get its own effect
            // echoed back.
            PacketDistributor.sendToPlayersNear(player.serverLevel(), player, payload.fx, payload.fy, payload.fz,
                    BROADCAST_RANGE, payload);
        } else if (FMLEnvironment.dist == Dist.CLIENT) {
            PacketHandlers.handleEffect(payload);
        }
    }
}
