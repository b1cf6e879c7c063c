/*
 * Handles a client-reported impact point and weapon code. The server rejects points too far from
 * the player's plane position, or from the player when no plane position is known. It then drops a
 * floating point to the ground, runs a vanilla explosion and resends nearby chunks when blocks may
 * break. Finally it applies extra area damage. The packet's power field is not used: blast power,
 * damage and radius all come from server config.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.ServerEvents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 通用爆炸包：仅主炮（40mm/地狱火）。 */
public record ExplodePayload(double x, double y, double z, float power, int weapon) implements CustomPacketPayload {

    public static final int W_40MM = 0;
    public static final int W_HELLFIRE = 1;

    /**
     * Config blast power is clamped into 0 to 40 before the explosion.
     */
    private static final float MAX_POWER = 40.0F;
    private static final double MAX_RANGE = 600.0;

    public static final Type<ExplodePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix_explode"));

    public static final StreamCodec<FriendlyByteBuf, ExplodePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ExplodePayload::write, ExplodePayload::new);

    public ExplodePayload(Vec3 pos, float power, int weapon) {
        this(pos.x, pos.y, pos.z, power, weapon);
    }

    private ExplodePayload(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readByte());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(power);
        buf.writeByte(weapon);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ExplodePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        ServerLevel level = player.serverLevel();
        Vec3 impact = new Vec3(payload.x, payload.y, payload.z);

        Vec3 anchor = ChunkStreamer.getPlanePosition(player.getUUID());
        // The negated <= also rejects NaN coordinates, because any comparison with NaN is false.
        // Example: an anchor at (0,100,0) and an impact at (0,100,601) give 361201 > 360000, so
        // nothing happens.
        if (!((anchor != null ? anchor : player.position()).distanceToSqr(impact) <= MAX_RANGE * MAX_RANGE)) return;

        // 落点悬空超过 2 格时下移到地表高度
        Vec3 grounded = impact;
        // Only an air block at the impact triggers snapping. MOTION_BLOCKING gives the first free
        // y above the top solid block. Example: impact y 80 over surface 70 differs by 10 > 2, so
        // the blast moves to y 70; at y 72 it stays put.
        if (level.getBlockState(BlockPos.containing(impact)).isAir()) {
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(impact.x), (int) Math.floor(impact.z));
            if (impact.y - surface > 2.0) {
                grounded = new Vec3(impact.x, surface, impact.z);
            }
        }
        // grounded is reassigned above, so this effectively final copy is what the lambda below
        // can capture.
        Vec3 center = grounded;

        float power = Math.max(0.0f, Math.min(MAX_POWER, ElmenixConfig.getBlastPower(payload.weapon == W_HELLFIRE)));
        boolean destroy = ElmenixConfig.isDestroyBlocks();
        // TNT interaction lets the blast break blocks; NONE leaves terrain untouched.
        Level.ExplosionInteraction mode = destroy
                ? Level.ExplosionInteraction.TNT
                : Level.ExplosionInteraction.NONE;
        ServerEvents.runSuppressingExplosions(() ->
                level.explode(player, center.x, center.y, center.z, power, mode));

        if (destroy) {
            // Chunks within twice the power of the centre, in blocks, are resent; for example,
            // power 8 covers 16 blocks.
            ChunkStreamer.resendChunks(level, center.x, center.z, power * 2.0);
        }

        boolean missile = payload.weapon == W_HELLFIRE;
        float damage = missile ? ElmenixConfig.getHellfireDamage() : ElmenixConfig.getBofors40mmDamage();
        double radius = missile ? ElmenixConfig.getHellfireRadius() : ElmenixConfig.getBofors40mmRadius();
        // Zero or negative damage or radius turns off only the extra area damage; the explosion
        // above has already happened.
        if (damage <= 0.0f || radius <= 0.0) return;

        DamageSource src = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(HitPayload.ELMENIX_DAMAGE), null, player);
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != player);
        for (LivingEntity e : near) {
            // The box is a cube, so its corners reach beyond the radius; with radius 4, an entity
            // offset (3,3,3) is in the box but its squared distance 27 > 16 skips it.
            if (e.distanceToSqr(center) > radius * radius) continue;
            // Clearing invulnerableTime lets this hit land even on an entity just hurt, such as by
            // the explosion in the same tick.
            e.invulnerableTime = 0;
            e.hurt(src, damage);
        }
    }
}
