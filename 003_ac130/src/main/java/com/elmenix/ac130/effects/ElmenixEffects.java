/*
 * Runs the client-side weapon effects: tracers, straight-flying shells, guided missiles and short
 * flashes, each kept in a shared static list. The fire and spawn entry points fill these lists,
 * tick advances every entry once per client tick, and render draws them each frame by blending the
 * previous and current tick state with partialTick. Locally fired shots ray-cast from the eye for
 * an aim point, start from an offset muzzle and send EffectPacket messages. Entries flagged
 * fromPlayer (from spawnTracerBurst, spawnShell and steerMissile) are only shown here, never
 * reported back. Impacts go through emitHit to ParticleSystem, FireEffects and SmokeSystem, which
 * are ticked, rendered and cleared alongside these lists.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Gerenciador centralizado dos efeitos visuais do elmenix no cliente: traçadores,
 * projéteis de 105mm, mísseis e flashes.
 *
 * Os parâmetros personalizáveis (passo de tempo, velocidade do míssil, raio de spread,
 * comprimento do passo do projétil) são lidos de ConfigHolder.
 */
public final class ElmenixEffects
{
    /**
     * Parallel to the three explosion sounds picked in fireShell. The entry at the drawn index is
     * subtracted from the sound delay there, so it is treated as a tick count, and reordering the
     * array changes which sound pairs with which length.
     */
    private static final int[] IMPACT_SOUND_IDS = {44, 43, 47};
    private static final int[] SHELL_SOUND_IDS = {24, 0, 33};
    /**
     * Fixed lead, in ticks, added to the shell's flight steps when fireShell schedules the impact
     * sound.
     */
    private static final int SOUND_DELAY_TICKS = 20;
    private static final float SPARK_SCALE = 2.0f;
    private static final int TRACER_MAX_AGE = 28;
    private static final int TRACER_MAX_PARTICLES = 100;
    /**
     * Base delay, in ticks, before impactAt starts the shockwave sound and camera shake for
     * locally fired missiles.
     */
    private static final int SOUND_BASE_DISTANCE = 45;
    /**
     * Scales camera distance into extra delay ticks in impactAt. At 0.0 every delay there comes
     * out as exactly SOUND_BASE_DISTANCE, which is 45 ticks.
     */
    private static final double SOUND_DELAY_PER_BLOCK = 0.0;
    /**
     * Length, in ticks, of the camera shake that impactAt passes to ElmenixCamera.startShake.
     */
    private static final int SHAKE_TICKS = 66;
    private static final ResourceLocation TRACER_TEXTURE =
            new ResourceLocation("ac130", "textures/entity/tracer.png");
    private static final ResourceLocation FLASH_TEXTURE =
            new ResourceLocation("ac130", "textures/entity/flash.png");
    private static final int UNUSED_TICKS = 46;
    private static final float SHAKE_STRENGTH_NEAR = 1.6f;

    private static final float SHAKE_STRENGTH_FAR = 3.4f;

    private static final float SHAKE_STRENGTH_MID  = 2.4f;

    private static final float IMPACT_SHAKE = 1.5f;
    private static final int BURST_COUNT = 5;

    private static final int VOLLEY_COUNT = 7;
    // Máximo de impactos enviados ao servidor por tick
    private static final int MAX_SYNC_HITS = 4;
    private static final int SHELL_LIFE_SCALE = 6;

    private static final float CLOSE_RANGE = 3.0f;

    /**
     * Range, in blocks, of every aim ray and tracer ray in the fire methods. A ray that hits
     * nothing ends at exactly this distance.
     */
    private static final double TRACE_LENGTH = 400.0;

    private static final int SPREAD_RINGS = 4;
    // Posição do cano relativa ao olho (para trás, para o lado, para baixo)
    private static final double MUZZLE_BACK_OFFSET = -4.0;
    private static final double MUZZLE_DOWN_OFFSET = -1.7;

    private static final double MUZZLE_SIDE_OFFSET = -1.2;
    private static final double TRAIL_LENGTH       = 12.0;

    /**
     * Base tracer thickness. render multiplies it by distance over TRACER_FADE_DISTANCE so far
     * tracers still cover some screen area.
     */
    private static final double TRACER_WIDTH       = 0.006;
    private static final double TRACER_FADE_DISTANCE = 3.5;

    private static final double MIN_SCALE          = 1.0;
    private static final int PUFF_SEGMENTS = 2;

    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("ac130", "textures/entity/white.png");

    private static final ResourceLocation SHELL_TEXTURE =
            new ResourceLocation("ac130", "textures/entity/shell105.png");

    private static final double SHELL_WIDTH       = 0.4;

    private static final double TRAIL_WIDTH = 0.3;

    private static final double TRAIL_INNER_WIDTH  = 0.17;

    private static final double SHELL_INNER_WIDTH  = 0.23;
    /**
     * Divisor in the sqrt distance scaling of shell widths. Widths start to grow only beyond 50
     * blocks, since max(1, sqrt(d/50)) stays at 1 below that.
     */
    private static final double WIDTH_DISTANCE_SCALE = 50.0;

    /**
     * Caps shell and trail sizes at 1% of their distance to the camera, so near shells do not fill
     * the view.
     */
    private static final double MIN_WIDTH_RATIO    = 0.01;
    /**
     * Shell parts closer than this many blocks to the camera are skipped in render.
     */
    private static final double MIN_RENDER_DISTANCE = 3.0;

    private static final float SHAKE_SMALL = 3.2f;
    /**
     * A shell trail has this many segments behind the head. Together with the head, render loops
     * 11 times.
     */
    private static final int TRAIL_STEPS = 10;

    /**
     * Total trail length, in blocks, spread evenly over TRAIL_STEPS segments.
     */
    private static final double TRAIL_SPAN = 12.0;
    private static final float MISSILE_SCALE = 2.2f;

    private static final double SMOKE_GROWTH       = 2.5;

    /**
     * Largest angle, in degrees, a locally fired missile may turn per tick in turnToward.
     */
    private static final float MISSILE_TURN_RATE   = 2.6f;
    /**
     * Once a missile is less than this many blocks above the heightmap, it locks and stops taking
     * new guidance points.
     */
    private static final double ALTITUDE_CLEARANCE = 10.0;

    private static final float MAX_ROLL = 55.0f;
    /**
     * Tick limit for a locally fired missile. Past it, the missile detonates where it is.
     */
    private static final int MAX_SHELL_AGE = 600;
    /**
     * With MAX_SPEED_FACTOR, clamps the terminal-phase step of a missile to 0.45 to 2.2 times the
     * configured speed.
     */
    private static final double MIN_SPEED_FACTOR = 0.45;
    private static final double MAX_SPEED_FACTOR = 2.2;

    private static final int IMPACT_PUFFS          = 2;

    private static final int SMOKE_SAMPLES         = 4;

    /**
     * Radius sent in the StrikePacket for a full missile impact. impactQuiet sends SHAKE_SMALL in
     * this slot instead.
     */
    private static final float LIGHT_RADIUS        = 12.0f;

    /**
     * One shared Random for spread, sound choice and particle jitter. All access is from the
     * client thread's static calls.
     */
    private static final Random random = new Random();
    /**
     * Live effect lists. They are filled by the fire and spawn methods, pruned in tick once an
     * entry is finished, read in render, and emptied by clearAll.
     */
    private static final List<Tracer> tracers = new ArrayList<>();

    private static final List<Flash> flashes = new ArrayList<>();

    private static final List<Shell> shells = new ArrayList<>();

    private static final List<Missile> missiles = new ArrayList<>();

    private static final List<Puff> puffs = new ArrayList<>();
    /**
     * Id source for locally fired missiles. It is pre-incremented, so the first id is 1. The id is
     * sent in EffectPacket so later packets can refer to the same missile.
     */
    private static int shotCounter;

    private ElmenixEffects() {}

    /**
     * Spawns the explosion visuals at impact and aligns them to groundHeight. ParticleSystem runs
     * when either particle flag is set, and FireEffects runs unless both flags are set. So with
     * only one flag set, both run. SmokeSystem always runs.
     */
    private static void emitHit(Minecraft mc, Vec3 impact, float explosionSize)
    {
        if (mc.f_91073_ == null) return;

        double ground = groundHeight(mc, impact);

        if (ConfigHolder.isParticleSystemEnabled() || ConfigHolder.isParticleSystemFull())
        {
            ParticleSystem.spawnExplosion(impact, explosionSize, ground);
        }

        if (!ConfigHolder.isParticleSystemEnabled() || !ConfigHolder.isParticleSystemFull())
        {
            FireEffects.spawn(impact, explosionSize, ground);
        }
        SmokeSystem.spawn(impact, explosionSize);
    }

    /** Altura do terreno sob o impacto, ou a altura do próprio impacto se o chunk não estiver carregado ou o terreno estiver longe. */
    private static double groundHeight(Minecraft mc, Vec3 impact)
    {
        // Falls back to the impact's own height when mc.f_91073_ is null or the chunk at x>>4,
        // z>>4 is not loaded. Floor before shifting maps x = -0.5 to block -1 and chunk -1.
        if (mc.f_91073_ == null) return impact.f_82480_;
        int x = (int) Math.floor(impact.f_82479_);
        int z = (int) Math.floor(impact.f_82481_);
        if (mc.f_91073_.m_7726_().m_7131_(x >> 4, z >> 4) == null) return impact.f_82480_;

        double ground = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Uses the heightmap only when it lies within 6 blocks of the impact. For an impact at
        // y=70, ground 66 is used, but ground 60 is rejected and 70 is kept, so a hit on a tall
        // wall or roof is not dropped to the terrain.
        return Math.abs(impact.f_82480_ - ground) > 6.0 ? impact.f_82480_ : ground;
    }

    /**
     * Yaw in degrees from a direction vector: (0,0,1) gives 0 and (1,0,0) gives -90. The Missile
     * constructor and tick use it to set the rotation that render draws.
     */
    static float yawOf(Vec3 dir)
    {
        return (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
    }

    /**
     * Pitch in degrees, positive when pointing down: (0,-1,0) gives 90. The y component is clamped
     * to [-1,1] so rounding in a normalised vector cannot make asin return NaN.
     */
    static float pitchOf(Vec3 dir)
    {
        return (float) Math.toDegrees(Math.asin(-Mth.m_14008_(dir.f_82480_, -1.0, 1.0)));
    }

    private static Vec3 turnToward(Vec3 current, Vec3 desired, float maxDegrees)
    {
        // Angle between the two unit vectors. The dot product is clamped so rounding cannot push
        // acos out of range.
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(current.m_82526_(desired), -1.0, 1.0)));
        if (angle <= maxDegrees || angle < 1.0e-4)
        {
            return desired;
        }

        // Moves part of the way by a linear blend and then renormalises, rather than an exact
        // rotation. With a 10° gap and a 2.6° limit, t = 0.26. For nearly opposite vectors the
        // blend can almost vanish, so current is kept to avoid normalising a zero vector.
        double t = maxDegrees / angle;
        Vec3 turned = current.m_82490_(1.0 - t).m_82549_(desired.m_82490_(t));
        return turned.m_82556_() < 1.0e-8 ? current : turned.m_82541_();
    }

    /**
     * Adds count player-flagged tracers from eye toward target. Each direction is jittered by
     * Gaussian offsets along side and up, scaled by ConfigHolder.getSpreadScale(). All tracers
     * share the unjittered range, so they stop at the same distance even if spread aside.
     */
    public static void spawnTracerBurst(Minecraft mc, Vec3 eye, Vec3 target, int count)
    {
        Vec3 toTarget = target.m_82546_(eye);
        if (toTarget.m_82556_() < 1.0e-6) return;
        Vec3 forward = toTarget.m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // When the aim is straight up or down, the cross product with world up vanishes, so a
        // fixed horizontal side axis is used instead.
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(forward).m_82541_();
        double range = target.m_82554_(eye);
        for (int i = 0; i < count; i++)
        {
            Vec3 dir = forward.m_82549_(side.m_82490_(random.nextGaussian() * ConfigHolder.getSpreadScale()))
                    .m_82549_(up.m_82490_(random.nextGaussian() * ConfigHolder.getSpreadScale()))
                    .m_82541_();
            // The tracer's endpoint is the shared target, not its jittered end point.
            // Player-flagged tracers never send it anywhere in tick.
            Tracer tracer = new Tracer(eye, dir, range, target);
            tracer.fromPlayer = true;
            tracers.add(tracer);
        }
    }

    /** Cria um projétil 105mm que viaja em linha reta de eye até target. */
    public static void spawnShell(Vec3 eye, Vec3 target)
    {
        Vec3 toTarget = target.m_82546_(eye);
        if (toTarget.m_82556_() < 1.0e-6) return;
        // The step length from ConfigHolder is the distance the shell advances per tick, and the
        // range is the eye-to-target distance. Such shells keep hitsWorld true, so tick gives them
        // a quiet impact at the end of their range.
        Shell shell = new Shell(eye, toTarget.m_82541_(), toTarget.m_82553_(), ConfigHolder.getStepLength());
        shell.fromPlayer = true;
        shells.add(shell);
    }

    /** Aplica ao míssil com o id dado o waypoint e a direção atuais. Sem míssil correspondente,
     * cria um novo no waypoint. */
    public static void steerMissile(int id, Vec3 waypoint, Vec3 dir)
    {
        // Updates the player-flagged missile with this id, if one exists. Resetting guidedTicks
        // keeps it alive, since tick ends a player-flagged missile after 40 ticks without an
        // update here.
        for (Missile m : missiles)
        {
            if (m.fromPlayer && m.id == id)
            {
                m.waypoint = waypoint;
                // A near-zero dir keeps the previous heading instead of normalising a zero vector.
                m.direction = dir.m_82556_() < 1.0e-6 ? m.direction : dir.m_82541_();
                m.yaw = yawOf(m.direction);
                m.pitch = pitchOf(m.direction);
                m.guidedTicks = 0;
                return;
            }
        }

        // A new missile starts at the waypoint, pointing along dir, or straight down when dir is
        // near zero. It is added to the list for tick to move.
        Missile m = new Missile(waypoint, dir.m_82556_() < 1.0e-6 ? new Vec3(0, -1, 0) : dir.m_82541_(), waypoint);
        m.fromPlayer = true;
        m.waypoint = waypoint;
        m.id = id;
        missiles.add(m);
    }

    /** Marca o míssil com o id dado como terminado e gera a explosão em pos. */
    public static void detonateMissile(Minecraft mc, int id, Vec3 pos)
    {
        // Only flags the missile. tick removes it on its next pass, so it is still drawn until
        // then. The explosion is emitted even when no missile has this id.
        for (Missile m : missiles)
        {
            if (m.fromPlayer && m.id == id)
            {
                m.finished = true;
                break;
            }
        }

        // 3.4 is the same explosion size used by impactAt for a full missile hit.
        emitHit(mc, pos, 3.4f);
    }

    /** Posições interpoladas da traseira de cada míssil em `partialTick`. */
    public static List<Vec3> missilePositions(float partialTick)
    {
        List<Vec3> out = new ArrayList<>();
        for (Missile m : missiles)
        {
            Vec3 pos = new Vec3(Mth.m_14139_(partialTick, m.prevPosition.f_82479_, m.position.f_82479_),
                    Mth.m_14139_(partialTick, m.prevPosition.f_82480_, m.position.f_82480_),
                    Mth.m_14139_(partialTick, m.prevPosition.f_82481_, m.position.f_82481_));
            // Each position is pulled back 1.21 blocks along the heading, the same rear offset
            // that emitSmoke uses for the exhaust.
            out.add(pos.m_82546_(m.direction.m_82490_(1.21f)));
        }
        return out;
    }

    /**
     * Uniform random unit vector: y is drawn uniformly in [-1,1] and the rest of the unit length
     * is spread around a random angle in the horizontal plane.
     */
    private static Vec3 randomDirection()
    {
        double y = random.nextDouble() * 2.0 - 1.0;
        double theta = random.nextDouble() * Math.PI * 2.0;
        double xz = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(theta) * xz, y, Math.sin(theta) * xz);
    }

    /**
     * Fires count tracers from the muzzle. An aim ray from the eye finds the crosshair point
     * within TRACE_LENGTH, and every tracer is aimed from the offset muzzle at that point, so the
     * shots converge on the crosshair. Each jittered shot is then ray-cast against blocks and
     * living entities to find its real end point. Nothing happens when mc.f_91073_ is null.
     */
    public static void fireBurst(Minecraft mc, Vec3 eye, float yaw, float pitch, int count)
    {
        if (mc.f_91073_ == null) return;
        Vec3 dir = Vec3.m_82498_(pitch, yaw);
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(dir).m_82541_();
        Vec3 far = eye.m_82549_(dir.m_82490_(TRACE_LENGTH));
        HitResult crosshair = mc.f_91073_.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        Vec3 target = crosshair.m_6662_() == HitResult.Type.MISS ? far : crosshair.m_82450_();
        // The muzzle is offset behind the eye along dir and sideways and downward along the side
        // and up axes. It is recomputed identically in fireMissile and fireShell.
        Vec3 muzzle = eye.m_82549_(dir.m_82490_(MUZZLE_BACK_OFFSET))
                .m_82549_(side.m_82490_(MUZZLE_DOWN_OFFSET))
                .m_82549_(up.m_82490_(MUZZLE_SIDE_OFFSET));
        Vec3 dirFromMuzzle = target.m_82546_(muzzle).m_82541_();
        for (int i = 0; i < count; i++)
        {
            Vec3 shotDir = dirFromMuzzle
                    .m_82549_(side.m_82490_(random.nextGaussian() * ConfigHolder.getSpreadScale()))
                    .m_82549_(up.m_82490_(random.nextGaussian() * ConfigHolder.getSpreadScale()))
                    .m_82541_();
            Vec3 shotFar = muzzle.m_82549_(shotDir.m_82490_(TRACE_LENGTH));
            HitResult blockHit = mc.f_91073_.m_45547_(new ClipContext(muzzle, shotFar,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            Vec3 hitPoint = blockHit.m_6662_() == HitResult.Type.MISS ? shotFar : blockHit.m_82450_();
            // Searches for living entities in the box between muzzle and block hit, grown by 1
            // block, excluding mc.f_91074_ and anything failing the m_6084_ check. An entity hit
            // shortens the tracer to that entity.
            EntityHitResult entityHit = ProjectileUtil.m_37304_(mc.f_91073_, mc.f_91074_, muzzle, hitPoint,
                    new AABB(muzzle, hitPoint).m_82400_(1.0),
                    e -> e instanceof LivingEntity && e.m_6084_() && e != mc.f_91074_);
            if (entityHit != null) hitPoint = entityHit.m_82450_();
            // These tracers are not player-flagged, so when they finish, tick reports their
            // endpoints to the server.
            tracers.add(new Tracer(muzzle, shotDir, hitPoint.m_82554_(muzzle), hitPoint));
        }
        ReticleRenderer.raiseSpread(0.055f);
        if (NetworkHandler.channel != null)
        {
            // Type 0 carries the muzzle and the aim point, not each tracer's own end.
            NetworkHandler.channel.sendToServer(new EffectPacket(0, muzzle, target, 0));
        }
    }

    /**
     * Launches a missile from the muzzle toward the crosshair point, using the same aim ray and
     * muzzle offset as fireBurst. The missile is not player-flagged, so tick guides it locally and
     * sends position updates under its new id.
     */
    public static void fireMissile(Minecraft mc, Vec3 eye, float yaw, float pitch)
    {
        if (mc.f_91073_ == null) return;
        Vec3 dir = Vec3.m_82498_(pitch, yaw);
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(dir).m_82541_();
        Vec3 far = eye.m_82549_(dir.m_82490_(TRACE_LENGTH));
        HitResult crosshair = mc.f_91073_.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        Vec3 target = crosshair.m_6662_() == HitResult.Type.MISS ? far : crosshair.m_82450_();
        Vec3 muzzle = eye.m_82549_(dir.m_82490_(MUZZLE_BACK_OFFSET))
                .m_82549_(side.m_82490_(MUZZLE_DOWN_OFFSET))
                .m_82549_(up.m_82490_(MUZZLE_SIDE_OFFSET));
        Vec3 launchDir = target.m_82546_(muzzle).m_82541_();
        Missile missile = new Missile(muzzle, launchDir, target);
        missile.id = ++shotCounter;
        missiles.add(missile);
        ReticleRenderer.raiseSpread(0.15f);
        if (NetworkHandler.channel != null)
        {
            NetworkHandler.channel.sendToServer(new EffectPacket(3, muzzle, target, missile.id));
        }
    }

    /**
     * Fires one shell from the muzzle to the crosshair point and tells the server with packet type
     * 2. When the aim ray hit the world, it also schedules an explosion sound timed to the shell's
     * arrival.
     */
    public static void fireShell(Minecraft mc, Vec3 eye, float yaw, float pitch)
    {
        if (mc.f_91073_ == null) return;
        Vec3 dir = Vec3.m_82498_(pitch, yaw);
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(dir).m_82541_();
        Vec3 far = eye.m_82549_(dir.m_82490_(TRACE_LENGTH));
        HitResult crosshair = mc.f_91073_.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        boolean worldHit = crosshair.m_6662_() != HitResult.Type.MISS;
        Vec3 target = worldHit ? crosshair.m_82450_() : far;
        Vec3 muzzle = eye.m_82549_(dir.m_82490_(MUZZLE_BACK_OFFSET))
                .m_82549_(side.m_82490_(MUZZLE_DOWN_OFFSET))
                .m_82549_(up.m_82490_(MUZZLE_SIDE_OFFSET));
        Vec3 shellDir = target.m_82546_(muzzle).m_82541_();
        double range = target.m_82554_(muzzle);
        double step = ConfigHolder.getStepLength();
        // Number of ticks the shell needs to reach the target at this step length. For range 200
        // and step 4, steps = 50.
        int steps = (int) Math.round(range / step);
        Shell shell = new Shell(muzzle, shellDir, range, step);
        // Stored so tick knows whether an impact sound is already scheduled. Only a shell aimed at
        // empty sky plays its explosion sound on an unexpected hit.
        shell.hitsWorld = worldHit;
        shells.add(shell);
        ReticleRenderer.raiseSpread(0.10f);

        if (NetworkHandler.channel != null)
        {
            NetworkHandler.channel.sendToServer(new EffectPacket(2, muzzle, target, 0));
        }

        // A shell aimed at empty sky gets no scheduled sound here.
        if (!worldHit) return;
        // One index picks both the number from IMPACT_SOUND_IDS and the matching sound event
        // below, so the two stay aligned.
        int impactId = random.nextInt(IMPACT_SOUND_IDS.length);
        int impactSound = IMPACT_SOUND_IDS[impactId];
        // O som é agendado para terminar junto com a chegada do projétil; se não houver tempo, toca acelerado
        int totalDelay = Math.max(1, SOUND_DELAY_TICKS + steps);
        // Example: 200 blocks at step 4 gives totalDelay 70, and the entry 44 leaves 26 ticks of
        // wait at normal pitch. For 20 blocks, totalDelay is 25, remaining goes negative, the
        // sound plays at once, and pitch is 44/25 = 1.76 (clamped to [1, 2]).
        int remaining = totalDelay - impactSound;
        float pitch1 = 1.0f;
        if (remaining < 0)
        {
            pitch1 = Mth.m_14036_((float) impactSound / totalDelay, 1.0f, 2.0f);
            remaining = 0;
        }
        SoundEvent cannonSound = impactId == 0 ? Sounds.C105_EXPLODE1.get()
                : impactId == 1 ? Sounds.C105_EXPLODE2.get() : Sounds.C105_EXPLODE3.get();
        SoundPlayer.playDelayedSound(remaining, cannonSound, 1.0f, pitch1);
    }

    /** Avança traçadores, projéteis e mísseis; chamar uma vez por tick do cliente. */
    public static void tick(Minecraft mc)
    {
        // Without a level, every effect here and in the three subsystems is cleared, so no stale
        // effects remain for the next level.
        if (mc.f_91073_ == null)
        {
            clearAll();
            return;
        }

        // Endpoints of non-player tracers that finish this tick, collected into one
        // BarrageStrikePacket. At most MAX_SYNC_HITS are kept, and the rest are dropped from the
        // report while still getting sparks.
        List<Vec3> barrageTargets = new ArrayList<>();
        Iterator<Tracer> trit = tracers.iterator();
        while (trit.hasNext())
        {
            Tracer t = trit.next();
            // Finished entries are removed one tick after finishing, so render draws their final
            // state for one more tick.
            if (t.finished) { trit.remove(); continue; }
            t.prevProgress = t.progress;
            // Tracers advance by ConfigHolder.getTimeStep() blocks per tick and are clamped to
            // their length, so the spark appears exactly at the end point.
            t.progress += ConfigHolder.getTimeStep();
            if (t.progress >= t.length)
            {
                t.progress = t.length;
                t.finished = true;
                spawnSparks(mc, t.origin.m_82549_(t.direction.m_82490_(t.length)));
                if (!t.fromPlayer && barrageTargets.size() < MAX_SYNC_HITS)
                {
                    barrageTargets.add(t.endpoint);
                }
            }
        }

        if (!barrageTargets.isEmpty() && NetworkHandler.channel != null)
        {
            NetworkHandler.channel.sendToServer(new BarrageStrikePacket(barrageTargets));
        }
        Iterator<Shell> sit = shells.iterator();
        while (sit.hasNext())
        {
            Shell s = sit.next();
            if (s.finished) { sit.remove(); continue; }
            s.prevProgress = s.progress;
            double prev = s.progress;
            // Shell progress is distance in blocks along the unit velocity, clamped to range. Only
            // the new segment is ray-cast each tick, so a block between ticks is still found.
            s.progress = Math.min(s.progress + s.speed, s.range);

            Vec3 segStart = s.origin.m_82549_(s.velocity.m_82490_(prev));
            Vec3 segEnd = s.origin.m_82549_(s.velocity.m_82490_(s.progress));
            // A zero-length segment skips the ray cast, which would be pointless for a shell
            // already at its range.
            HitResult hit = segStart.m_82557_(segEnd) < 1.0e-8 ? null : mc.f_91073_.m_45547_(new ClipContext(segStart, segEnd,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS)
            {
                Vec3 impact = hit.m_82450_();
                // Progress snaps back to the real impact distance, so render stops drawing at the
                // block face instead of the full step.
                s.progress = s.origin.m_82554_(impact);
                s.finished = true;
                if (!s.hitsWorld) SoundPlayer.playUnitSound(Sounds.C105_EXPLODE1.get());
                impactQuiet(mc, impact, s.fromPlayer);
            }
            else if (s.progress >= s.range)
            {
                s.finished = true;
                // At the end of range, only shells aimed at the world explode. A shell aimed at
                // the sky vanishes silently when it flies out of range.
                if (s.hitsWorld) impactQuiet(mc, s.origin.m_82549_(s.velocity.m_82490_(s.range)), s.fromPlayer);
            }
        }

        Iterator<Missile> mit = missiles.iterator();
        while (mit.hasNext())
        {
            Missile m = mit.next();
            if (m.finished) { mit.remove(); continue; }
            m.prevYaw = m.yaw;
            m.prevPitch = m.pitch;
            m.prevRoll = m.roll;
            m.ticks++;
            // Player-flagged missiles are driven by steerMissile waypoints and skip guidance,
            // speed control, packets and age checks.
            if (m.fromPlayer)
            {
                // Segue em linha reta e se aproxima do waypoint recebido
                m.prevPosition = m.position;
                m.position = m.position.m_82549_(m.direction.m_82490_(ConfigHolder.getMissileSpeed()));
                if (m.waypoint != null)
                {
                    // The waypoint is advanced at the same speed, so the missile keeps following
                    // the last reported track between updates.
                    m.waypoint = m.waypoint.m_82549_(m.direction.m_82490_(ConfigHolder.getMissileSpeed()));
                    Vec3 toWaypoint = m.waypoint.m_82546_(m.position);
                    double waypointDistance = toWaypoint.m_82553_();
                    // A gap over 32 blocks snaps the missile onto the waypoint and sets
                    // prevPosition too, so render does not draw a streak across the jump. Smaller
                    // gaps close by 20% per tick: a 10-block gap moves 2 blocks.
                    if (waypointDistance > 32.0)
                    {
                        m.position = m.waypoint;
                        m.prevPosition = m.position;
                    }
                    else if (waypointDistance > 0.05)
                    {
                        m.position = m.position.m_82549_(toWaypoint.m_82490_(0.2));
                    }
                }
                m.yaw = yawOf(m.direction);
                m.pitch = pitchOf(m.direction);

                emitSmoke(mc, m);

                // 40 ticks without a steerMissile update end the missile without an explosion.
                if (++m.guidedTicks > 40)
                {
                    m.finished = true;
                }
                continue;
            }
            m.prevPosition = m.position;
            if (!m.locked)
            {
                // Each tick the missile retargets to the camera's target point, but only when that
                // point is more than 1 block below the missile, so it never steers upward toward a
                // new aim point.
                Vec3 guidancePoint = ElmenixCamera.findTargetPoint(mc);
                if (guidancePoint != null && guidancePoint.f_82480_ < m.position.f_82480_ - 1.0)
                {
                    m.target = guidancePoint;
                }

                // Once the missile flies less than ALTITUDE_CLEARANCE above the heightmap, it
                // stops taking new target points for the rest of its flight.
                if (m.position.f_82480_ - heightmapAt(mc, m.position) < ALTITUDE_CLEARANCE)
                {
                    m.locked = true;
                }
            }
            Vec3 toTarget = m.target.m_82546_(m.position);
            if (toTarget.m_82556_() > 1.0e-6)
            {
                Vec3 desiredDirection = turnToward(m.direction, toTarget.m_82541_(), MISSILE_TURN_RATE);
                float yawError = Mth.m_14177_(yawOf(desiredDirection) - m.yaw);
                // Roll decays by 15% per tick and adds 7° per degree of yaw error, clamped to
                // ±55°. A 3° yaw error from level flight gives 21° of roll.
                m.roll = Mth.m_14036_(m.roll * 0.85f + yawError * 7.0f, -MAX_ROLL, MAX_ROLL);
                m.direction = desiredDirection;
            }
            else
            {
                m.roll *= 0.85f;
            }
            m.yaw = yawOf(m.direction);
            m.pitch = pitchOf(m.direction);

            double flightSpeed = ConfigHolder.getMissileSpeed();
            double step = flightSpeed;
            // A lockTicks of -1 means the terminal phase has not started. It begins once the
            // missile is at most 72 ticks of flight from its target, and the lock sound plays once
            // at that moment.
            if (m.lockTicks < 0 && m.position.m_82554_(m.target) / flightSpeed <= 72.0)
            {
                m.lockTicks = 72;
                SoundPlayer.playUnitSound(Sounds.HELLFIRE_EXPLODE.get());
            }
            if (m.lockTicks > 0)
            {
                // During the terminal phase, the step is the remaining distance shared over the
                // remaining ticks, so arrival lines up with the 72-tick sound. With speed 2 and
                // distance 144, the step is 2. With distance 100 and 10 ticks left, the raw 10 is
                // clamped to 4.4.
                step = Mth.m_14008_(m.position.m_82554_(m.target) / m.lockTicks,
                        flightSpeed * MIN_SPEED_FACTOR, flightSpeed * MAX_SPEED_FACTOR);
                m.lockTicks--;
            }

            Vec3 next = m.position.m_82549_(m.direction.m_82490_(step));
            // The ray cast covers the whole step, so a fast step cannot pass through a thin block.
            HitResult hit = mc.f_91073_.m_45547_(new ClipContext(m.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS)
            {
                m.position = hit.m_82450_();
                m.finished = true;
                if (NetworkHandler.channel != null)
                {
                    // Type 5 reports the impact point, heading and id.
                    NetworkHandler.channel.sendToServer(new EffectPacket(5, m.position, m.direction, m.id));
                }

                // If the terminal phase never started, the sound plays now and lockTicks is set to
                // 0, so each missile plays it once.
                if (m.lockTicks < 0)
                {
                    m.lockTicks = 0;
                    SoundPlayer.playUnitSound(Sounds.HELLFIRE_EXPLODE.get());
                }
                impactAt(mc, m.position, m.fromPlayer);
                continue;
            }

            m.position = next;
            emitSmoke(mc, m);
            // Position updates go out every second tick to halve the packet rate.
            if (NetworkHandler.channel != null && m.ticks % 2 == 0)
            {
                NetworkHandler.channel.sendToServer(new EffectPacket(4, m.position, m.direction, m.id));
            }
            // Age is counted in ticks. After MAX_SHELL_AGE ticks the missile explodes in the air.
            if (m.ticks > MAX_SHELL_AGE)
            {
                m.finished = true;
                impactAt(mc, m.position, m.fromPlayer);
            }
        }

        FireEffects.tick();
        ParticleSystem.tick();
        SmokeSystem.tick();
        // The age is bumped before the test, so a flash is drawn at ages 0, 1 and 2 and then
        // removed on the tick it reaches 3.
        flashes.removeIf(flash -> ++flash.age > 2);
    }

    private static void spawnSparks(Minecraft mc, Vec3 pos)
    {
        if (mc.f_91073_ == null) return;

        mc.f_91073_.m_7106_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                (random.nextDouble() - 0.5) * 0.04,
                random.nextDouble() * 0.05,
                (random.nextDouble() - 0.5) * 0.04);

        // A second, faster particle appears for about one spark in four.
        if (random.nextInt(4) == 0)
        {
            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    (random.nextDouble() - 0.5) * 0.1,
                    random.nextDouble() * 0.1,
                    (random.nextDouble() - 0.5) * 0.1);
        }
    }

    private static double heightmapAt(Minecraft mc, Vec3 pos)
    {
        // With no level, the result is negative infinity, so the altitude test in tick sees
        // unlimited clearance and never locks.
        if (mc.f_91073_ == null) return Double.NEGATIVE_INFINITY;
        return mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(pos.f_82479_), Mth.m_14107_(pos.f_82481_));
    }

    /**
     * Puts PUFF_SEGMENTS smoke particles along this tick's path at t = 0.25 and 0.75 for the
     * current 2, each pushed 1.21 blocks behind the heading and jittered by up to ±0.06 blocks.
     * The particles drift slowly backward and upward.
     */
    private static void emitSmoke(Minecraft mc, Missile m)
    {
        if (mc.f_91073_ == null) return;
        // Fumaça sai da traseira do míssil
        Vec3 flame = m.direction.m_82490_(-1.21f);
        for (int i = 0; i < PUFF_SEGMENTS; i++)
        {
            double t = (i + 0.5) / PUFF_SEGMENTS;
            Vec3 seg = new Vec3(Mth.m_14139_(t, m.prevPosition.f_82479_, m.position.f_82479_),
                    Mth.m_14139_(t, m.prevPosition.f_82480_, m.position.f_82480_),
                    Mth.m_14139_(t, m.prevPosition.f_82481_, m.position.f_82481_)).m_82549_(flame);

            double ox = (random.nextDouble() - 0.5) * 0.12;
            double oy = (random.nextDouble() - 0.5) * 0.12;
            double oz = (random.nextDouble() - 0.5) * 0.12;
            mc.f_91073_.m_7106_(ParticleTypes.f_123777_,
                    seg.f_82479_ + ox, seg.f_82480_ + oy, seg.f_82481_ + oz,
                    -m.direction.f_82479_ * 0.02, 0.015, -m.direction.f_82481_ * 0.02);
            // A second particle type is added only for the first segment and only every fourth
            // tick.
            if (i == 0 && m.ticks % 4 == 0)
            {
                mc.f_91073_.m_7106_(ParticleTypes.f_123755_,
                        seg.f_82479_ + ox, seg.f_82480_ + oy, seg.f_82481_ + oz, 0.0, 0.01, 0.0);
            }
        }
    }

    /**
     * Thermal view uses one render type for every texture. Otherwise, when Oculus or Iris is
     * loaded, a different type built with two zero floats is used. Every other case gets a third
     * type.
     */
    private static RenderType selectRenderType(ResourceLocation texture, boolean thermal)
    {
        if (thermal) return RenderType.m_110458_(texture);
        if (ShaderSuspender.isOculusOrIrisLoaded())
        {
            return RenderType.m_110436_(texture, 0.0f, 0.0f);
        }
        return RenderType.m_234338_(texture);
    }

    private static boolean isPipelineReplaced()
    {
        // Any Throwable raised while querying ShaderSuspender is treated as false.
        try
        {
            return ShaderSuspender.isPipelineReplaced();
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Explosions
    // ------------------------------------------------------------------

    private static void impactAt(Minecraft mc, Vec3 impact, boolean fromPlayer)
    {
        // Player-flagged missiles get only the visuals. Locally fired ones also get a delayed
        // shockwave sound, camera shake and a StrikePacket.
        if (mc.f_91073_ == null) return;

        if (fromPlayer)
        {
            emitHit(mc, impact, 3.4f);
            return;
        }

        // The distance to the camera position is scaled by SOUND_DELAY_PER_BLOCK. At 0.0 the delay
        // is always 45 ticks, and max(0, …) keeps a negative delay from being passed on.
        int delay = Math.max(0, SOUND_BASE_DISTANCE + (int) Math.round(
                mc.f_91063_.m_109153_().m_90583_().m_82554_(impact) * SOUND_DELAY_PER_BLOCK));

        SoundPlayer.playDelayedSound(delay, Sounds.SHOCKWAVE.get(), 1.0f, 1.0f);
        ElmenixCamera.startShake(delay, SHAKE_TICKS);

        emitHit(mc, impact, 3.4f);
        if (NetworkHandler.channel != null)
        {
            NetworkHandler.channel.sendToServer(new StrikePacket(impact, LIGHT_RADIUS, 1));
        }
    }

    /**
     * Smaller hit for shells, at size 1.6 against 3.4 for missiles. Only non-player shells send a
     * StrikePacket.
     */
    private static void impactQuiet(Minecraft mc, Vec3 impact, boolean fromPlayer)
    {
        if (mc.f_91073_ == null) return;
        emitHit(mc, impact, 1.6f);
        if (!fromPlayer && NetworkHandler.channel != null)
        {
            NetworkHandler.channel.sendToServer(new StrikePacket(impact, SHAKE_SMALL, 0));
        }
    }

    /**
     * Empties every local list and the three helper systems, so no effect survives into the next
     * level.
     */
    public static void clearAll()
    {
        tracers.clear();
        flashes.clear();
        shells.clear();
        missiles.clear();
        puffs.clear();
        FireEffects.clear();
        ParticleSystem.clear();
        SmokeSystem.clear();
    }

    public static void render(PoseStack poseStack, Camera camera, float partialTick)
    {
        // Returns early when every local list and both FireEffects and ParticleSystem report
        // nothing to draw.
        if (tracers.isEmpty() && flashes.isEmpty() && shells.isEmpty() && missiles.isEmpty()
                && FireEffects.activeCount() == 0 && ParticleSystem.activeCount() == 0) return;

        boolean thermalActive = Elmenix.isViewActive();
        Vec3 camPos = camera.m_90583_();
        // The pushed pose is shifted by minus the camera position, so vertices below can be given
        // in world coordinates. The matching pop comes before both the thermal return and the
        // normal return.
        poseStack.m_85836_();
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
        RenderType tracerType = selectRenderType(TRACER_TEXTURE, thermalActive);
        // In thermal view, the tracer buffer source is wrapped in an AlphaBufferSource with factor
        // 0.75.
        VertexConsumer consumer = (thermalActive ? new AlphaBufferSource(bufferSource, 0.75f) : bufferSource)
                .m_6299_(tracerType);

        for (Tracer tracer : tracers)
        {
            double headDist = Mth.m_14139_(partialTick, tracer.prevProgress, tracer.progress);
            Vec3 head = tracer.origin.m_82549_(tracer.direction.m_82490_(headDist));
            // The visible streak is at most TRAIL_LENGTH long and is shorter just after firing.
            // Under 0.25 blocks it is skipped, so a fresh tracer is not drawn as a dot inside the
            // muzzle.
            double tailDist = Math.min(TRAIL_LENGTH, headDist);
            if (tailDist < 0.25) continue;
            Vec3 tail = head.m_82546_(tracer.direction.m_82490_(tailDist));
            // Width grows linearly beyond 3.5 blocks. At 350 blocks it is 0.006 × 100 = 0.6
            // blocks, keeping the tracer visible far away.
            double width = TRACER_WIDTH * Math.max(MIN_SCALE, camPos.m_82554_(head) / TRACER_FADE_DISTANCE);
            drawRibbon(consumer, matrix, normal, tail, head, width, camPos);
        }

        // Called once per render type after its vertices are written, before another type's buffer
        // is requested.
        bufferSource.m_109912_(tracerType);

        // Thermal view draws shells as green ellipses with no texture, instead of the textured
        // body and trail below. Exactly one of the two shell branches runs.
        if (thermalActive && !shells.isEmpty())
        {
            RenderType whiteType = RenderType.m_110458_(WHITE_TEXTURE);
            VertexConsumer whiteBuf = bufferSource.m_6299_(whiteType);
            for (Shell shell : shells)
            {
                double distance = Mth.m_14139_(partialTick, shell.prevProgress, shell.progress);
                Vec3 pos = shell.origin.m_82549_(shell.velocity.m_82490_(distance));
                double camDist = camPos.m_82554_(pos);
                if (camDist < MIN_RENDER_DISTANCE) continue;
                // Cresce com a distância, mas nunca passa de uma fração da distância à câmera
                double scaleFactor = Math.max(1.0, Math.sqrt(camDist / WIDTH_DISTANCE_SCALE));
                double outerW = TRAIL_WIDTH * scaleFactor;
                double innerW = TRAIL_INNER_WIDTH * scaleFactor;
                double minW = camDist * MIN_WIDTH_RATIO;
                if (outerW > minW)
                {
                    double k = minW / outerW;
                    outerW *= k;
                    innerW *= k;
                }
                drawTube(whiteBuf, matrix, normal, camPos, pos, outerW, innerW, 240, 90);
            }
            bufferSource.m_109912_(whiteType);
        }
        if (!thermalActive && !shells.isEmpty())
        {
            RenderType bodyType = selectRenderType(SHELL_TEXTURE, thermalActive);
            VertexConsumer bodyBuf = bufferSource.m_6299_(bodyType);
            for (Shell shell : shells)
            {
                double distance = Mth.m_14139_(partialTick, shell.prevProgress, shell.progress);
                // Corpo na ponta seguido de um rastro que vai sumindo
                for (int s = 0; s <= TRAIL_STEPS; s++)
                {
                    // Step s sits 1.2·s blocks behind the head. The loop stops as soon as a
                    // position would fall behind the origin.
                    double segDist = distance - TRAIL_SPAN * s / TRAIL_STEPS;
                    if (segDist <= 0.0) break;
                    Vec3 segPos = shell.origin.m_82549_(shell.velocity.m_82490_(segDist));
                    double depth = camPos.m_82554_(segPos);
                    if (depth < MIN_RENDER_DISTANCE) continue;

                    // Dividing by 11 keeps the last step faintly visible in width. At s = 5, fade
                    // ≈ 0.545 gives alpha 44 and width ×0.494. At s = 10, alpha rounds down to 1
                    // and is skipped by the alpha < 5 test.
                    double fade = 1.0 - s / 11.0;
                    double widthMul = s == 0 ? 1.0 : 0.28 + 0.72 * fade * fade;
                    int alpha = (int) (s == 0 ? 235.0 : 150.0 * fade * fade);
                    if (alpha < 5) continue;

                    double scaleFactor = Math.max(1.0, Math.sqrt(depth / WIDTH_DISTANCE_SCALE));
                    double radX = SHELL_WIDTH * scaleFactor * widthMul;
                    double radY = SHELL_INNER_WIDTH * scaleFactor * widthMul;
                    double minR = depth * MIN_WIDTH_RATIO;
                    if (radX > minR)
                    {
                        double k = minR / radX;
                        radX *= k;
                        radY *= k;
                    }
                    drawFlatBeam(bodyBuf, matrix, normal, camPos, segPos, radX, radY, alpha);
                }
            }
            bufferSource.m_109912_(bodyType);
        }

        if (!missiles.isEmpty())
        {
            // Missiles go through the shared MissileModel. In thermal view they use an
            // AlphaBufferSource with factor 0.98. Nothing is drawn when MissileModel.get() returns
            // null.
            MultiBufferSource targetConsumer = thermalActive ? new AlphaBufferSource(bufferSource, 0.98f) : bufferSource;
            MissileModel model = MissileModel.get();
            if (model != null)
            {
                for (Missile missile : missiles)
                {
                    double mx = Mth.m_14139_(partialTick, missile.prevPosition.f_82479_, missile.position.f_82479_);
                    double my = Mth.m_14139_(partialTick, missile.prevPosition.f_82480_, missile.position.f_82480_);
                    double mz = Mth.m_14139_(partialTick, missile.prevPosition.f_82481_, missile.position.f_82481_);
                    Vec3 missilePos = new Vec3(mx, my, mz);
                    // Squared distance: a missile within 2.5 blocks of the camera is not drawn.
                    if (camPos.m_82557_(missilePos) < 6.25) continue;
                    float yaw = Mth.m_14189_(partialTick, missile.prevYaw, missile.yaw);
                    float pitch = Mth.m_14179_(partialTick, missile.prevPitch, missile.pitch);
                    float roll = Mth.m_14179_(partialTick, missile.prevRoll, missile.roll);
                    // Per-missile push: move to the blended position, apply yaw (negated), pitch
                    // and roll, then scale by MISSILE_SCALE. The pop must match this push to leave
                    // the camera-offset pose for the flashes.
                    poseStack.m_85836_();
                    poseStack.m_85837_(missilePos.f_82479_, missilePos.f_82480_, missilePos.f_82481_);
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
                    poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
                    poseStack.m_85841_(MISSILE_SCALE, MISSILE_SCALE, MISSILE_SCALE);
                    model.render(poseStack, targetConsumer, 15728880);
                    poseStack.m_85849_();
                }
                MissileModel.flushBuffer(bufferSource);
            }
        }

        RenderType flashType = selectRenderType(FLASH_TEXTURE, thermalActive);
        VertexConsumer flashBuf = bufferSource.m_6299_(flashType);
        for (Flash flash : flashes)
        {
            // Flashes fade over their three drawn ages: size 1.3, 1.03 and 0.77, and alpha 255,
            // 170 and 85.
            float cur = 1.0f - flash.age / 3.0f;
            drawBeam(flashBuf, matrix, normal, camPos, flash.position, 1.0 * (0.5 + 0.8 * cur), (int) (255.0f * cur));
        }
        bufferSource.m_109912_(flashType);

        poseStack.m_85849_();
        // Thermal view draws only one particle system, chosen by the full flag. Normal view
        // chooses by the enabled flag instead.
        if (thermalActive)
        {
            if (ConfigHolder.isParticleSystemFull())
            {
                ParticleSystem.render(poseStack, camera, partialTick, bufferSource, RenderType::m_110458_, RenderType::m_110458_, true);
            }
            else
            {
                FireEffects.render(poseStack, camera, partialTick, bufferSource, RenderType::m_110458_, RenderType::m_110458_, true);
            }
            return;
        }

        if (ConfigHolder.isParticleSystemEnabled())
        {
            ParticleSystem.render(poseStack, camera, partialTick, bufferSource,
                    tex -> selectRenderType(tex, false), RenderType::m_110473_, false);
        }
        else
        {
            FireEffects.render(poseStack, camera, partialTick, bufferSource,
                    tex -> selectRenderType(tex, false), RenderType::m_110473_, false);
        }
    }

    /** Traçador 3D: quatro faces em caixa + uma face perpendicular voltada para a câmera. */
    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                   Vec3 from, Vec3 to, double width, Vec3 camPos)
    {
        // Builds a square box of side width around the segment. The reference axis switches to x
        // when the segment is within about 8° of vertical, so the cross product never vanishes.
        Vec3 axis = to.m_82546_(from);
        if (axis.m_82556_() < 1.0e-8) return;
        Vec3 dir = axis.m_82541_();
        Vec3 ref = Math.abs(dir.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = dir.m_82537_(ref).m_82541_();
        Vec3 up = dir.m_82537_(right).m_82541_();
        double half = width * 0.5;
        Vec3 rHalf = right.m_82490_(half);
        Vec3 uHalf = up.m_82490_(half);
        Vec3 f1 = from.m_82549_(rHalf).m_82549_(uHalf);
        Vec3 f2 = from.m_82549_(rHalf).m_82546_(uHalf);
        Vec3 f3 = from.m_82546_(rHalf).m_82546_(uHalf);
        Vec3 f4 = from.m_82546_(rHalf).m_82549_(uHalf);
        Vec3 t1 = to.m_82549_(rHalf).m_82549_(uHalf);
        Vec3 t2 = to.m_82549_(rHalf).m_82546_(uHalf);
        Vec3 t3 = to.m_82546_(rHalf).m_82546_(uHalf);
        Vec3 t4 = to.m_82546_(rHalf).m_82549_(uHalf);
        drawQuad(consumer, matrix, normal, f1, f2, t2, t1);
        drawQuad(consumer, matrix, normal, f2, f3, t3, t2);
        drawQuad(consumer, matrix, normal, f3, f4, t4, t3);
        drawQuad(consumer, matrix, normal, f4, f1, t1, t4);
        // An extra plane through the axis, turned toward the camera from the segment's midpoint,
        // keeps the tracer its full width when seen almost end-on or edge-on. It is skipped when
        // the camera lies on the axis line.
        Vec3 mid = from.m_82549_(to).m_82490_(0.5);
        Vec3 toCam = camPos.m_82546_(mid);
        if (toCam.m_82556_() > 1.0e-8)
        {
            Vec3 side = dir.m_82537_(toCam.m_82541_());
            if (side.m_82556_() > 1.0e-8)
            {
                Vec3 sHalf = side.m_82541_().m_82490_(half);
                drawQuad(consumer, matrix, normal, from.m_82546_(sHalf), from.m_82549_(sHalf), to.m_82549_(sHalf), to.m_82546_(sHalf));
            }
        }
    }

    /** Quad com as duas faces (ida e volta). */
    private static void drawQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 v1, Vec3 v2, Vec3 v3, Vec3 v4)
    {

        putUvVertex(consumer, matrix, normal, v1, 0.0f, 0.0f, 255);
        putUvVertex(consumer, matrix, normal, v2, 0.0f, 1.0f, 255);
        putUvVertex(consumer, matrix, normal, v3, 1.0f, 1.0f, 255);
        putUvVertex(consumer, matrix, normal, v4, 1.0f, 0.0f, 255);

        // The same four corners are sent again in reverse order, so the face shows from both sides
        // whatever culling the render type applies.
        putUvVertex(consumer, matrix, normal, v4, 1.0f, 0.0f, 255);
        putUvVertex(consumer, matrix, normal, v3, 1.0f, 1.0f, 255);
        putUvVertex(consumer, matrix, normal, v2, 0.0f, 1.0f, 255);
        putUvVertex(consumer, matrix, normal, v1, 0.0f, 0.0f, 255);
    }

    /** Quad quadrado de lado `size` centrado em `center`, voltado para a câmera. */
    private static void drawBeam(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 Vec3 camPos, Vec3 center, double size, int alpha)
    {
        // A zero or negative alpha emits nothing. A camera at the centre point has no facing
        // direction and also emits nothing.
        if (alpha <= 0) return;
        Vec3 toCam = camPos.m_82546_(center);
        if (toCam.m_82556_() < 1.0e-6) return;
        Vec3 facing = toCam.m_82541_();
        Vec3 side = facing.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down, the cross product with world up vanishes, so a fixed
        // horizontal side axis is used. drawFlatBeam and drawTube do the same.
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 right = side.m_82541_().m_82490_(size * 0.5);
        Vec3 up = facing.m_82537_(right).m_82541_().m_82490_(size * 0.5);
        Vec3 c1 = center.m_82546_(right).m_82546_(up);
        Vec3 c2 = center.m_82546_(right).m_82549_(up);
        Vec3 c3 = center.m_82549_(right).m_82549_(up);
        Vec3 c4 = center.m_82549_(right).m_82546_(up);
        putUvVertex(consumer, matrix, normal, c1, 0.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c2, 0.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c3, 1.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c4, 1.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c4, 1.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c3, 1.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c2, 0.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c1, 0.0f, 0.0f, alpha);
    }

    /** Quad voltado para a câmera com meias-larguras `halfX` e `halfY`. */
    private static void drawFlatBeam(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                     Vec3 camPos, Vec3 center, double halfX, double halfY, int alpha)
    {
        Vec3 toCam = camPos.m_82546_(center);
        if (toCam.m_82556_() < 1.0e-6) return;
        Vec3 facing = toCam.m_82541_();
        Vec3 side = facing.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 right = side.m_82541_();
        Vec3 up = facing.m_82537_(right).m_82541_();
        // halfX and halfY are half sizes, unlike drawBeam's size, which is the full side length.
        Vec3 rOff = right.m_82490_(halfX);
        Vec3 uOff = up.m_82490_(halfY);
        Vec3 c1 = center.m_82546_(rOff).m_82546_(uOff);
        Vec3 c2 = center.m_82546_(rOff).m_82549_(uOff);
        Vec3 c3 = center.m_82549_(rOff).m_82549_(uOff);
        Vec3 c4 = center.m_82549_(rOff).m_82546_(uOff);
        putUvVertex(consumer, matrix, normal, c1, 0.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c2, 0.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c3, 1.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c4, 1.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c4, 1.0f, 0.0f, alpha);
        putUvVertex(consumer, matrix, normal, c3, 1.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c2, 0.0f, 1.0f, alpha);
        putUvVertex(consumer, matrix, normal, c1, 0.0f, 0.0f, alpha);
    }

    /** Elipse voltada para a câmera, em leque de 16 fatias, com verde mais forte no centro. */
    private static void drawTube(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 Vec3 camPos, Vec3 center, double radiusX, double radiusY, int centerGreen, int edgeGreen)
    {
        Vec3 toCam = camPos.m_82546_(center);
        if (toCam.m_82556_() < 1.0e-6) return;
        Vec3 facing = toCam.m_82541_();
        Vec3 side = facing.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 right = side.m_82541_();
        Vec3 up = facing.m_82537_(right).m_82541_();
        // Each of the 16 slices sends four vertices with the centre repeated, so every group of
        // four collapses into one triangle of the fan. The centre colour blends to the edge colour
        // across each triangle.
        int segments = 16;
        for (int i = 0; i < segments; i++)
        {
            double a0 = i * Math.PI * 2.0 / 16.0;
            double a1 = (i + 1) * Math.PI * 2.0 / 16.0;
            Vec3 e0 = center.m_82549_(right.m_82490_(Math.cos(a0) * radiusX)).m_82549_(up.m_82490_(Math.sin(a0) * radiusY));
            Vec3 e1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radiusX)).m_82549_(up.m_82490_(Math.sin(a1) * radiusY));
            putColorVertex(consumer, matrix, normal, center, centerGreen);
            putColorVertex(consumer, matrix, normal, center, centerGreen);
            putColorVertex(consumer, matrix, normal, e0, edgeGreen);
            putColorVertex(consumer, matrix, normal, e1, edgeGreen);
        }
    }

    private static void putColorVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 pos, int green)
    {
        // Green-only colour, fixed texture point 0.5,0.5, constant light value 15728880 and an
        // upward normal for every vertex.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(0, green, 0, 255).m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f).m_5752_();
    }

    private static void putUvVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 pos,
                                    float u, float v, int alpha)
    {
        // White with the given alpha, constant light value 15728880 and an upward normal. Colour
        // and lighting are the same for every textured quad here.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(255, 255, 255, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f).m_5752_();
    }

    /**
     * A tracer is a point moving from origin along a unit direction. progress and prevProgress are
     * distances in blocks, capped at length.
     */
    static final class Tracer
    {
        final Vec3 origin;

        final Vec3 direction;

        final double length;

        /**
         * Kept apart from origin + direction·length: fireBurst passes the real end point, and
         * spawnTracerBurst passes the shared target, which spread tracers do not reach.
         */
        final Vec3 endpoint;

        boolean fromPlayer;

        double progress;

        double prevProgress;

        boolean finished;

        Tracer(Vec3 origin, Vec3 direction, double length, Vec3 endpoint)
        {
            this.origin = origin;
            this.direction = direction;
            this.length = length;
            this.endpoint = endpoint;
        }
    }

    static final class Flash
    {
        final Vec3 position;
        int age;
        Flash(Vec3 position) { this.position = position; }
    }

    /**
     * A shell's position is origin + velocity·progress. Both spawn paths normalise velocity, so
     * progress and range are in blocks and speed is blocks per tick.
     */
    static final class Shell
    {
        final Vec3 origin;

        final Vec3 velocity;

        final double range;

        final double speed;

        double progress;

        double prevProgress;

        boolean finished;

        boolean fromPlayer;

        /**
         * True means an impact sound was already scheduled at fire time or is not wanted. tick
         * plays an immediate sound only when this is false.
         */
        boolean hitsWorld = true;

        Shell(Vec3 origin, Vec3 velocity, double range, double speed)
        {
            this.origin = origin;
            this.velocity = velocity;
            this.range = range;
            this.speed = speed;
        }
    }

    /**
     * Missile position and direction change every tick. The prev fields hold the previous tick's
     * pose for blending in render.
     */
    static final class Missile
    {
        Vec3 position;

        Vec3 prevPosition;

        Vec3 direction;

        Vec3 target;

        boolean locked;

        /**
         * -1 means the terminal phase has not started. A positive value counts ticks left until
         * arrival, and 0 means it is over.
         */
        int lockTicks = -1;

        int id;

        boolean fromPlayer;

        /**
         * Ticks since the last steerMissile update. Only player-flagged missiles use it.
         */
        int guidedTicks;

        /**
         * Last reported point of a player-flagged missile, moved forward each tick.
         */
        Vec3 waypoint;

        boolean finished;

        int ticks;

        float yaw;

        float prevYaw;

        float pitch;

        float prevPitch;

        float roll;

        float prevRoll;

        /**
         * Previous and current position and rotation start equal, so the first frame has nothing
         * to blend.
         */
        Missile(Vec3 position, Vec3 direction, Vec3 target)
        {
            this.position = position;
            this.prevPosition = position;
            this.direction = direction;
            this.target = target;
            this.yaw = yawOf(direction);
            this.pitch = pitchOf(direction);
            this.prevYaw = yaw;
            this.prevPitch = pitch;
        }
    }

    static final class Puff
    {
        final Vec3 position;

        final float size;

        int age;

        Puff(Vec3 position, float size)
        {
            this.position = position;
            this.size = size;
        }
    }
}
