/*
 * Carries up to eight world points from a client to the server, which damages living things around
 * each one. encode writes a count byte and then three doubles per point, and decode reads the same
 * layout back, so the two must change together. handle runs on the server thread through
 * enqueueWork and takes the damage and radius from ConfigHolder. It skips any point more than 600
 * blocks from the sender's last position known to ChunkStreamer, or from the sender itself when
 * none is known.
 */
package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class BarrageStrikePacket {

    private static final double MAX_RANGE = 600.0;
    /**
     * Shared damage-type key, also used by StrikePacket, looked up in the level's damage-type
     * registry each time a damage source is built.
     */
    public static final ResourceKey<DamageType> DAMAGE_TYPE =
        ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("ac130", "elmenix"));
    private static final int MAX_POINTS = 8;

    private final List<Vec3> points;

    public BarrageStrikePacket(List<Vec3> points) {
        this.points = points;
    }

    public static void encode(BarrageStrikePacket msg, FriendlyByteBuf buf) {
        int count = Math.min(msg.points.size(), MAX_POINTS);
        buf.writeByte(count);
        for (int i = 0; i < count; i++) {
            Vec3 p = msg.points.get(i);
            buf.writeDouble(p.f_82479_);
            buf.writeDouble(p.f_82480_);
            buf.writeDouble(p.f_82481_);
        }
    }

    public static BarrageStrikePacket decode(FriendlyByteBuf buf) {
        // Masking reads the byte as 0..255 before the cap, so a byte of 200 yields eight points
        // and a negative count can't occur.
        int count = Math.min(buf.readByte() & 0xFF, MAX_POINTS);
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return new BarrageStrikePacket(points);
    }

    public static void handle(BarrageStrikePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            ServerLevel level = sender.m_284548_();
            DamageSource source = new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE_TYPE),
                null, sender);
            Vec3 observer = ChunkStreamer.getLastPosition(sender.m_20148_());
            if (observer == null) observer = sender.m_20182_();

            float damage = ConfigHolder.barrageDamage();
            double radius = ConfigHolder.barrageRadius();
            if (damage <= 0f || radius <= 0.0) return;

            for (Vec3 pt : msg.points) {
                // Compares squared distances to avoid a square root: 600 squared is 360000.
                if (observer.m_82557_(pt) > 600.0 * 600.0) continue;
                AABB box = new AABB(
                    pt.f_82479_ - radius, pt.f_82480_ - radius, pt.f_82481_ - radius,
                    pt.f_82479_ + radius, pt.f_82480_ + radius, pt.f_82481_ + radius);
                for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                        e -> e.m_6084_() && e != sender)) {
                    // The box query returns a cube, and this trims it to a sphere, so an entity
                    // near a corner, up to radius times root three away, is skipped. An entity
                    // inside the spheres of two points is hit once for each point.
                    if (target.m_20238_(pt) > radius * radius) continue;
                    // clear the invulnerability window so repeated hits all land
                    target.f_19802_ = 0;
                    target.m_6469_(source, damage);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
