package com.elmenix.ac130.effects;

import com.elmenix.ac130.ServerEvents;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the player is calling in a strike at
 * {@code target}.
 *
 * <p>What happens on the server:
 * <ol>
 *   <li>the sender's last known position (or the sender) must not be
 *       farther than {@value #MAX_RANGE} blocks from the target</li>
 *   <li>if the target block is air and more than two blocks above the
 *       terrain surface, the impact point drops to the surface</li>
 *   <li>an explosion with the configured radius (capped at
 *       {@value #RADIUS}) runs, breaking blocks only if the config
 *       allows it; then the chunks around the impact are refreshed</li>
 *   <li>living entities within the configured damage radius take
 *       the configured damage</li>
 * </ol>
 */
public class StrikePacket {

    public static final int STRIKE_TYPE_0 = 0;
    public static final int STRIKE_TYPE_1 = 1;

    /** Hard cap on requested radius regardless of config. */
    private static final float RADIUS = 40.0f;

    /** Server-side range gate. */
    private static final double MAX_RANGE = 600.0;

    private final double posX, posY, posZ;
    private final float power;
    private final int kind;

    public StrikePacket(Vec3 target, float power, int kind) {
        this.posX = target.f_82479_;
        this.posY = target.f_82480_;
        this.posZ = target.f_82481_;
        this.power = power;
        this.kind = kind;
    }

    private StrikePacket(double posX, double posY, double posZ, float power, int kind) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.power = power;
        this.kind = kind;
    }

    public static void encode(StrikePacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.posX);
        buf.writeDouble(msg.posY);
        buf.writeDouble(msg.posZ);
        buf.writeFloat(msg.power);
        buf.writeByte(msg.kind);
    }

    public static StrikePacket decode(FriendlyByteBuf buf) {
        return new StrikePacket(
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readFloat(), buf.readByte());
    }

    public static void handle(StrikePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;

            ServerLevel level = sender.m_284548_();
            Vec3 target = new Vec3(msg.posX, msg.posY, msg.posZ);

            Vec3 observer = ChunkStreamer.getLastPosition(sender.m_20148_());
            if (observer == null) observer = sender.m_20182_();
            if (!(observer.m_82557_(target) <= 600.0 * 600.0)) return;

            // Aimed at air well above the ground: the impact drops to the
            // terrain surface.
            Vec3 impact = target;
            BlockPos targetBlock = BlockPos.m_274446_(target);
            if (level.m_8055_(targetBlock).m_60795_()) {
                int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(target.f_82479_), (int) Math.floor(target.f_82481_));
                if (target.f_82480_ - groundY > 2) {
                    impact = new Vec3(target.f_82479_, groundY, target.f_82481_);
                }
            }

            float radius = Math.max(0f, Math.min(RADIUS, ConfigHolder.strikeRadius(msg.kind==STRIKE_TYPE_1)));
            boolean breaksBlocks = ConfigHolder.breaksBlocks();
            Level.ExplosionInteraction interaction = breaksBlocks
                ? Level.ExplosionInteraction.TNT
                : Level.ExplosionInteraction.NONE;

            Vec3 at = impact;
            ServerEvents.runSuppressingExplosions(() ->
                level.m_254849_(sender, at.f_82479_, at.f_82480_, at.f_82481_, radius, interaction));

            if (breaksBlocks) {
                // Refresh the chunks around the impact.
                ChunkStreamer.refreshChunksAround(level, at.f_82479_, at.f_82481_, radius * 2.0);
            }

            // Direct damage to living entities within the damage radius
            float damage = msg.kind==STRIKE_TYPE_1 ? ConfigHolder.largeDamage() : ConfigHolder.damage();
            double damageRadius = msg.kind==STRIKE_TYPE_1 ? ConfigHolder.largeDamageRadius() : ConfigHolder.damageRadius();
            if (damage <= 0f || damageRadius <= 0.0) return;
            DamageSource source = new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(BarrageStrikePacket.DAMAGE_TYPE),
                null,           // no direct entity
                sender);        // the caller is the causing entity
            AABB box = new AABB(
                at.f_82479_ - damageRadius, at.f_82480_ - damageRadius, at.f_82481_ - damageRadius,
                at.f_82479_ + damageRadius, at.f_82480_ + damageRadius, at.f_82481_ + damageRadius);
            for (LivingEntity target2 : level.m_6443_(LivingEntity.class, box,
                    e -> e.m_6084_() && e != sender)) {
                if (target2.m_20238_(at) > damageRadius * damageRadius) continue;
                // clear the invulnerability window so repeated hits all land
                target2.f_19802_ = 0;
                target2.m_6469_(source, damage);
            }
        });
        context.setPacketHandled(true);
    }
}
