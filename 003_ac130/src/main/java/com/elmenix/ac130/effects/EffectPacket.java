/*
 * One message type travels in both directions. A client sends it to the server. The server handler
 * sees a sender and forwards the same message to players within 400 blocks of the origin in the
 * sender's dimension. Each receiving client sees no sender and hands the type, origin, target and
 * ticks to SoundScheduler.handleEvent. Origin and target are kept as six separate doubles and
 * rebuilt as Vec3 on arrival.
 */
package com.elmenix.ac130.effects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends a client-side effect event to the server, which re-broadcasts it
 * to all clients within 400 blocks.
 *
 * Use the EFFECT_ constants to select the effect/sound variant.
 */
public class EffectPacket {

    /**
     * Passed on unchanged to SoundScheduler.handleEvent. encode sends the type as one byte and
     * decode reads it back signed, so only values from -128 to 127 survive the trip intact.
     */
    public static final int EFFECT_0 = 0;
    public static final int EFFECT_1 = 1;
    public static final int EFFECT_2 = 2;
    public static final int EFFECT_3 = 3;
    public static final int EFFECT_4 = 4;
    public static final int EFFECT_5 = 5;

    private static final double RANGE = 400.0;

    private final int effectType;
    private final double originX, originY, originZ;
    private final double targetX, targetY, targetZ;
    private final int ticks;

    public EffectPacket(int effectType, Vec3 origin, Vec3 target, int ticks) {
        this.effectType = effectType;
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.targetX = target.f_82479_;
        this.targetY = target.f_82480_;
        this.targetZ = target.f_82481_;
        this.ticks = ticks;
    }

    public static void encode(EffectPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.effectType);
        buf.writeDouble(msg.originX);
        buf.writeDouble(msg.originY);
        buf.writeDouble(msg.originZ);
        buf.writeDouble(msg.targetX);
        buf.writeDouble(msg.targetY);
        buf.writeDouble(msg.targetZ);
        // Ticks are written with the buffer's m_130130_, which decode must mirror with m_130242_
        // at the same position, after the six doubles.
        buf.m_130130_(msg.ticks);
    }

    public static EffectPacket decode(FriendlyByteBuf buf) {
        int effectType = buf.readByte();
        Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 target = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new EffectPacket(effectType, origin, target, buf.m_130242_());
    }

    public static void handle(EffectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                // Arrived at the server: re-broadcast to all in range
                ServerLevel level = sender.m_284548_();
                Vec3 origin = new Vec3(msg.originX, msg.originY, msg.originZ);
                // NEAR centers the range on the origin, not the target. The first argument of
                // TargetPoint is the player left out, so the sending client is not sent its own
                // event back.
                NetworkHandler.channel.send(
                    PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        sender,
                        origin.f_82479_,
                        origin.f_82480_,
                        origin.f_82481_,
                        RANGE,
                        level.m_46472_()
                    )),
                    msg
                );
            } else {
                // Arrived at the client: hand the event to the client-side handler
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    // Reached only where sender is null, that is, on a receiving client.
                    // DistExecutor keeps this client-only call from running on a dedicated server.
                    SoundScheduler.handleEvent(
                        msg.effectType,
                        new Vec3(msg.originX, msg.originY, msg.originZ),
                        new Vec3(msg.targetX, msg.targetY, msg.targetZ),
                        msg.ticks
                    );
                });
            }
        });
        context.setPacketHandled(true);
    }
}
