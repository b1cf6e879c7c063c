/*
 * Applies 25mm hits: the client sends up to MAX_POINTS impact points. The server skips any point
 * farther than MAX_RANGE from the player's plane position, or from the player when none is known.
 * At each remaining point it damages living entities within the configured radius. An entity near
 * several points is hurt once per point.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 25mm 打击命中伤害包。 */
public record HitPayload(List<Vec3> points) implements CustomPacketPayload {

    private static final double MAX_RANGE = 600.0;

    /**
     * Damage type key shared with ExplodePayload; it must exist in the damage type registry or
     * getHolderOrThrow fails.
     */
    public static final ResourceKey<DamageType> ELMENIX_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("ac130", "elmenix"));

    private static final int MAX_POINTS = 8;

    public static final Type<HitPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix_hit"));

    public static final StreamCodec<FriendlyByteBuf, HitPayload> STREAM_CODEC =
            CustomPacketPayload.codec(HitPayload::write, HitPayload::new);

    private HitPayload(FriendlyByteBuf buf) {
        this(readPoints(buf));
    }

    private static List<Vec3> readPoints(FriendlyByteBuf buf) {
        // & 0xFF turns the signed count byte into 0 to 255, then the cap applies; a count byte of
        // 200 reads only 8 points.
        int count = Math.min(buf.readByte() & 0xFF, MAX_POINTS);
        List<Vec3> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return out;
    }

    private void write(FriendlyByteBuf buf) {
        // The same cap on the sending side; a list of 12 points sends only the first 8.
        int count = Math.min(points.size(), MAX_POINTS);
        buf.writeByte(count);
        for (int i = 0; i < count; i++) {
            Vec3 v = points.get(i);
            buf.writeDouble(v.x);
            buf.writeDouble(v.y);
            buf.writeDouble(v.z);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HitPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        DamageSource src = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ELMENIX_DAMAGE), null, player);

        Vec3 anchor = ChunkStreamer.getPlanePosition(player.getUUID());
        Vec3 origin = anchor != null ? anchor : player.position();

        float damage = ElmenixConfig.getGatling25mmDamage();
        double radius = ElmenixConfig.getGatling25mmRadius();
        // Zero or negative config values disable 25mm damage entirely.
        if (damage <= 0.0f || radius <= 0.0) return;

        for (Vec3 p : payload.points) {
            // Range is checked per point, so distant points are dropped while the rest still deal
            // damage.
            if (origin.distanceToSqr(p) > MAX_RANGE * MAX_RANGE) continue;
            AABB box = new AABB(p.x - radius, p.y - radius, p.z - radius,
                    p.x + radius, p.y + radius, p.z + radius);
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && e != player);
            for (LivingEntity e : near) {
                // The sphere test trims the cube corners that the box query includes.
                if (e.distanceToSqr(p) > radius * radius) continue;
                // Resetting invulnerableTime lets each point, and each packet in the same tick,
                // deal its full damage.
                e.invulnerableTime = 0;
                e.hurt(src, damage);
            }
        }
    }
}
