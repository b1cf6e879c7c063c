/*
 * Simulates and draws client-side gunship ordnance: gatling tracers, cannon shells and guided
 * missiles, plus the ground effects they set off on impact. The fire methods ray-cast from the
 * camera eye, launch from a muzzle offset toward the point found, and report the shot to the
 * server with an EffectPayload. spawnTracers, spawnBeam, aimMissile and stopMissile instead add
 * copies flagged synced, which show the same visuals but never send hit or explosion packets. tick
 * must run once per client tick to advance the shared static lists, detect hits and forward them,
 * while render draws that state interpolated by partialTick; clear empties everything when the
 * level is gone.
 */
package com.elmenix.ac130.core;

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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Static-only holder: all projectile state lives in the static lists below and is read and written
 * by the spawn, fire, tick and render methods.
 */
public final class BallisticEffects {

    private BallisticEffects() {
    }

        /**
         * Chooses effects from the two legacy switches and always adds a shockwave. Traced: both
         * switches on gives explosion only, both off gives fire only, and exactly one on gives
         * explosion and fire together.
         */
        private static void spawnImpact(Minecraft mc, Vec3 pos, float intensity) {
        if (mc.level == null) return;
        // Effects are anchored to the ground under the impact when it is close, so a hit just
        // above terrain still puts fire and debris on the surface.
        double ground = groundHeight(mc, pos);
        if (ElmenixConfig.isLegacyEffect() || ElmenixConfig.isLegacyEffectThermal()) {
            ExplosionParticles.spawnExplosion(pos, intensity, ground);
        }
        if (!ElmenixConfig.isLegacyEffect() || !ElmenixConfig.isLegacyEffectThermal()) {
            FireParticles.spawn(pos, intensity, ground);
        }
        ShockwaveRenderer.spawn(pos, intensity);
    }

    /**
     * Returns the heightmap surface only when the chunk is loaded and the surface lies within
     * IMPACT_HEIGHT_TOLERANCE of the hit. Example: a hit at y=68 over surface 64 snaps to 64,
     * while a hit on a wall at y=80 over surface 64 (16 apart) keeps 80.
     */
    private static double groundHeight(Minecraft mc, Vec3 pos) {
        if (mc.level == null) return pos.y;
        int x = (int) Math.floor(pos.x);
        int z = (int) Math.floor(pos.z);

        // Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow returns null
        // for an unloaded chunk, in which case the hit height is used as is.
        if (mc.level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return pos.y;

        // MOTION_BLOCKING gives the height just above the top block that blocks movement or holds
        // fluid at this column.
        double surface = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

                return Math.abs(pos.y - surface) > IMPACT_HEIGHT_TOLERANCE ? pos.y : surface;
    }

        /**
         * Uses Minecraft's yaw convention, where 0 faces +Z and 90 faces -X: for v=(-1,0,0),
         * atan2(1,0) gives 90.
         */
        static float yawOf(Vec3 v) {
        return (float) Math.toDegrees(Math.atan2(-v.x, v.z));
    }

        /**
         * Positive pitch looks down, so (0,-1,0) gives asin(1)=90. v must be a unit vector; the
         * clamp only keeps rounding slightly past ±1 from making asin return NaN.
         */
        static float pitchOf(Vec3 v) {
        return (float) Math.toDegrees(Math.asin(-Mth.clamp(v.y, -1, 1)));
    }

    /**
     * Turns a unit vector toward another by at most maxDegrees per call. It blends linearly and
     * renormalizes rather than rotating exactly, so the real turn is close to but not exactly the
     * limit.
     */
    private static Vec3 steer(Vec3 from, Vec3 to, float maxDegrees) {
        double angle = Math.toDegrees(Math.acos(Mth.clamp(from.dot(to), -1, 1)));

        // Targets already within the limit, or practically identical, are taken directly.
        if (angle <= maxDegrees || angle < 1e-4) return to;

        // Example: a 10 degree gap with a 2.6 degree limit gives k=0.26, so the result is 74% old
        // direction plus 26% new, then normalized.
        double k = maxDegrees / angle;
        Vec3 blend = from.scale(1 - k).add(to.scale(k));

        // Nearly opposite inputs can blend to almost zero length; the old direction is kept then,
        // since normalizing that would give a meaningless vector.
        return blend.lengthSqr() < 1e-8 ? from : blend.normalize();
    }

    /**
     * Builds a frame around the start-to-end line and scatters each of count tracers with Gaussian
     * spread from config. Every tracer keeps the full start-to-end length and the same end point,
     * so the jittered ones finish near, not at, that point.
     */
    public static void spawnTracers(Minecraft mc, Vec3 start, Vec3 end, int count) {
        Vec3 axis = end.subtract(start);

        if (axis.lengthSqr() < 1e-6) return;

        Vec3 forward = axis.normalize();
        // Crossing with world up fails when the line is vertical, so the X axis is used instead as
        // a fallback side vector.
        Vec3 side = forward.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        // right × forward gives a true up vector perpendicular to both, even when forward is
        // tilted.
        Vec3 up = right.cross(forward).normalize();

        double length = end.distanceTo(start);

        for (int i = 0; i < count; i++) {
            Vec3 dir = forward
                    .add(right.scale(random.nextGaussian() * ElmenixConfig.getGatling25mmSpread()))
                    .add(up.scale(random.nextGaussian() * ElmenixConfig.getGatling25mmSpread()))
                    .normalize();

            Tracer tracer = new Tracer(start, dir, length, end);
            // Synced tracers still smoke on arrival but are never added to the HitPayload batch in
            // tick.
            tracer.synced = true;
            tracers.add(tracer);
        }
    }

        /**
         * Adds a synced shell flying from start to end at the configured cannon speed. Its landed
         * flag keeps the default true, so tick shows an impact at its end but sends no explosion
         * packet.
         */
        public static void spawnBeam(Vec3 start, Vec3 end) {
        Vec3 axis = end.subtract(start);

        if (axis.lengthSqr() < 1e-6) return;

        Shell shell = new Shell(start, axis.normalize(), axis.length(), ElmenixConfig.getBofors40mmSpeed());
        shell.synced = true;
        shells.add(shell);
    }

        /**
         * Refreshes the synced missile with the same id, or creates one. An update snaps the aim
         * point and heading and resets lifeTicks, which tick uses to drop missiles that stop
         * receiving updates.
         */
        public static void aimMissile(int id, Vec3 target, Vec3 dir) {
        for (Missile missile : missiles) {
            if (missile.synced && missile.id == id) {
                missile.aimPoint = target;
                // A zero direction keeps the previous heading instead of normalizing a zero
                // vector.
                missile.direction = dir.lengthSqr() < 1e-6 ? missile.direction : dir.normalize();
                missile.yaw = yawOf(missile.direction);
                missile.pitch = pitchOf(missile.direction);
                missile.lifeTicks = 0;
                return;
            }
        }

        // A new mirror starts at the reported position; with no usable direction it points
        // straight down.
        Missile missile = new Missile(target, dir.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : dir.normalize(), target);
        missile.synced = true;
        missile.aimPoint = target;
        missile.id = id;
        missiles.add(missile);
    }

        /**
         * Marks the matching synced missile dead, so tick removes it next pass, and always shows a
         * full-size impact at pos even if no missile matched.
         */
        public static void stopMissile(Minecraft mc, int id, Vec3 pos) {
        for (Missile missile : missiles) {
            if (missile.synced && missile.id == id) {
                missile.dead = true;
                break;
            }
        }

        spawnImpact(mc, pos, 3.4F);
    }

        /**
         * Returns each missile's interpolated position moved back along its heading by the missile
         * length, the same tail offset spawnMissileTrail uses for its puffs.
         */
        public static List<Vec3> getMissilePositions(float partialTick) {
        List<Vec3> positions = new ArrayList<>();

        for (Missile missile : missiles) {
            Vec3 pos = new Vec3(
                    Mth.lerp(partialTick, missile.prevPosition.x, missile.position.x),
                    Mth.lerp(partialTick, missile.prevPosition.y, missile.position.y),
                    Mth.lerp(partialTick, missile.prevPosition.z, missile.position.z));

            positions.add(pos.subtract(missile.direction.scale(BALLISTICS_MISSILE_LENGTH_M)));
        }

        return positions;
    }

    /**
     * Uniform random unit vector: a uniform z in [-1,1] plus a uniform angle spreads points evenly
     * over the sphere; the max guards sqrt against rounding below zero.
     */
    private static Vec3 randomDirection() {
        double z = random.nextDouble() * 2.0 - 1.0;
        double theta = random.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(Math.cos(theta) * r, z, Math.sin(theta) * r);
    }

        /**
         * Aims in two stages: a ray from the eye finds the crosshair point, then every round
         * leaves the offset muzzle toward that point with Gaussian spread, so rounds converge on
         * what the player sees.
         */
        public static void fireSpread(Minecraft mc, Vec3 eye, float yaw, float pitch, int count) {
        if (mc.level == null) return;

        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 side = forward.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        Vec3 up = right.cross(forward).normalize();

        Vec3 rayEnd = eye.add(forward.scale(MAX_RANGE));
        HitResult rayHit = mc.level.clip(new ClipContext(eye, rayEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // With nothing hit, the aim point is MAX_RANGE (400 blocks) straight ahead.
        Vec3 aimPoint = rayHit.getType() == HitResult.Type.MISS ? rayEnd : rayHit.getLocation();

        // The negative offsets put the muzzle behind, left of and below the eye; right is forward
        // × up, which for forward +Z is -X.
        Vec3 origin = eye.add(forward.scale(GUN_OFFSET_FORWARD))
                .add(right.scale(GUN_OFFSET_RIGHT))
                .add(up.scale(GUN_OFFSET_UP));
        Vec3 baseDir = aimPoint.subtract(origin).normalize();

        for (int i = 0; i < count; i++) {
            Vec3 dir = baseDir
                    .add(right.scale(random.nextGaussian() * ElmenixConfig.getGatling25mmSpread()))
                    .add(up.scale(random.nextGaussian() * ElmenixConfig.getGatling25mmSpread()))
                    .normalize();

            Vec3 end = origin.add(dir.scale(MAX_RANGE));

            // Each round is first clipped against blocks, then its shortened segment is searched
            // for living entities.
            HitResult hit = mc.level.clip(new ClipContext(origin, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));

            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();

            // The search box covers the segment plus one block on every side; the filter skips the
            // shooter, dead entities and anything not a LivingEntity.
            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(mc.level, mc.player, origin, end,
                    new AABB(origin, end).inflate(1.0),
                    entity -> entity instanceof LivingEntity && entity.isAlive() && entity != mc.player);

            if (entityHit != null) end = entityHit.getLocation();

            // Local tracers stay unsynced, so tick reports their end points to the server when
            // they arrive.
            tracers.add(new Tracer(origin, dir, end.distanceTo(origin), end));
        }

        ReticleHud.addKick(0.055F);
        // One payload per burst carries muzzle origin and aim point, not each round's path.
        PacketDistributor.sendToServer(new EffectPayload(0, origin, aimPoint, 0), new CustomPacketPayload[0]);
    }

        /**
         * Launches a locally guided missile toward the entity or block under the crosshair, or the
         * point 400 blocks ahead if none, and reports origin, target and its new id.
         */
        public static void fireMissile(Minecraft mc, Vec3 eye, float yaw, float pitch) {
        if (mc.level == null) return;

        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 side = forward.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        Vec3 up = right.cross(forward).normalize();

        Vec3 far = eye.add(forward.scale(MAX_RANGE));
        Vec3 hit = traceHit(mc, eye, far);
        Vec3 target = hit == null ? far : hit;

        Vec3 origin = eye.add(forward.scale(GUN_OFFSET_FORWARD))
                .add(right.scale(GUN_OFFSET_RIGHT))
                .add(up.scale(GUN_OFFSET_UP));

        Vec3 dir = target.subtract(origin).normalize();

        Missile missile = new Missile(origin, dir, target);
        // Pre-increment makes the first id 1; the same id is sent to the server and carried by
        // later position and hit packets from tick.
        missile.id = ++missileCounter;
        missiles.add(missile);

        ReticleHud.addKick(0.15F);
        PacketDistributor.sendToServer(new EffectPayload(3, origin, target, missile.id), new CustomPacketPayload[0]);
    }

    /**
     * Clips blocks first, then searches for living entities only up to the block hit. Returns the
     * entity hit point, else the block hit point, else null, so callers can tell a real hit from
     * empty sky.
     */
    private static Vec3 traceHit(Minecraft mc, Vec3 origin, Vec3 far) {
        HitResult rayHit = mc.level.clip(new ClipContext(origin, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));

        boolean hitBlock = rayHit.getType() != HitResult.Type.MISS;
        Vec3 rayEnd = hitBlock ? rayHit.getLocation() : far;

        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(mc.level, mc.player, origin, rayEnd,
                new AABB(origin, rayEnd).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity.isAlive() && entity != mc.player);

        if (entityHit != null) return entityHit.getLocation();

        return hitBlock ? rayEnd : null;
    }

        /**
         * Fires a cannon shell along the crosshair ray and, when the ray hit something, schedules
         * the explosion sound so it ends near the shell's arrival.
         */
        public static void fireShell(Minecraft mc, Vec3 eye, float yaw, float pitch) {
        if (mc.level == null) return;

        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 side = forward.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        Vec3 up = right.cross(forward).normalize();

        Vec3 far = eye.add(forward.scale(MAX_RANGE));
        Vec3 hit = traceHit(mc, eye, far);
        // landed records whether the aim ray found a target; tick uses it to choose between the
        // sound scheduled here and an immediate one.
        boolean landed = hit != null;
        Vec3 endPos = landed ? hit : far;

        Vec3 origin = eye.add(forward.scale(GUN_OFFSET_FORWARD))
                .add(right.scale(GUN_OFFSET_RIGHT))
                .add(up.scale(GUN_OFFSET_UP));

        Vec3 dir = endPos.subtract(origin).normalize();
        double distanceBlocks = endPos.distanceTo(origin);
        double speed = ElmenixConfig.getBofors40mmSpeed();
        // Flight time in ticks at the configured blocks-per-tick speed, e.g. 100 blocks at 5 per
        // tick gives 20.
        int travelTicks = (int) Math.round(distanceBlocks / speed);

        Shell shell = new Shell(origin, dir, distanceBlocks, speed);
        shell.landed = landed;
        shells.add(shell);

        ReticleHud.addKick(0.1F);
        PacketDistributor.sendToServer(new EffectPayload(2, origin, endPos, 0), new CustomPacketPayload[0]);

        if (!landed) return;

        // One random index picks both the tick count from SHOT_SOUND_SLOTS and, below, the
        // matching explosion sound.
        int idx = random.nextInt(SHOT_SOUND_SLOTS.length);
        int clipTicks = SHOT_SOUND_SLOTS[idx];
        // Worked example: 20 travel ticks plus the 20 tick delay gives 40; with the 44 tick slot,
        // remaining is -4, so pitch rises to 44/40 = 1.1 and the sound plays at once. The clamp
        // keeps pitch between 1 and 2.
        int shellTotal = Math.max(1, travelTicks + FALLBACK_IMPACT_DELAY_TICKS);
        int remaining = shellTotal - clipTicks;
        float pitchShift = 1.0F;

        if (remaining < 0) {
            pitchShift = Mth.clamp((float) clipTicks / shellTotal, 1.0F, 2.0F);
            remaining = 0;
        }

        var impactSound = idx == 0 ? ModSounds.C105_EXPLODE1.get() : idx == 1 ? ModSounds.C105_EXPLODE2.get() : ModSounds.C105_EXPLODE3.get();
        SoundEffects.playDelayed(remaining, impactSound, 1.0F, pitchShift);
    }

    /**
     * Advances tracers, then shells, then missiles, then the particle systems and flashes. Leaving
     * the level clears all state so nothing from an old world carries over.
     */
    public static void tick(Minecraft mc) {
        if (mc.level == null) {
            clear();
            return;
        }

        // Collects end points of finished local tracers, at most four per tick, into a single
        // HitPayload; further ones in the same tick send nothing.
        List<Vec3> pendingExplosions = new ArrayList<>();
        Iterator<Tracer> tracerIt = tracers.iterator();

        while (tracerIt.hasNext()) {
            Tracer tracer = tracerIt.next();

            if (tracer.dead) {
                tracerIt.remove();
                continue;
            }

            // prevProgress is saved before advancing so render can interpolate between ticks.
            tracer.prevProgress = tracer.progress;
            tracer.progress += ElmenixConfig.getGatling25mmSpeed();

            // Overshoot is cut back to the full length so the end position and render stop exactly
            // there.
            if (tracer.progress >= tracer.length) {
                tracer.progress = tracer.length;
                tracer.dead = true;

                Vec3 pos = tracer.origin.add(tracer.direction.scale(tracer.length));
                spawnSmoke(mc, pos);

                if (!tracer.synced && pendingExplosions.size() < 4) pendingExplosions.add(tracer.end);
            }
        }

        if (!pendingExplosions.isEmpty())
            PacketDistributor.sendToServer(new HitPayload(pendingExplosions), new CustomPacketPayload[0]);

        // Shells re-check blocks on each tick's step, so terrain or obstacles met in flight stop
        // them before their planned length.
        Iterator<Shell> shellIt = shells.iterator();

        while (shellIt.hasNext()) {
            Shell shell = shellIt.next();

            if (shell.dead) {
                shellIt.remove();
                continue;
            }

            shell.prevProgress = shell.progress;
            double prev = shell.progress;
            shell.progress = Math.min(shell.progress + shell.speed, shell.length);

            Vec3 stepStart = shell.origin.add(shell.direction.scale(prev));
            Vec3 stepEnd = shell.origin.add(shell.direction.scale(shell.progress));
            // A step of zero length, as when a shell sits at its length, skips the ray query.
            HitResult hit = stepStart.distanceToSqr(stepEnd) < 1e-8
                    ? null
                    : mc.level.clip(new ClipContext(stepStart, stepEnd,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));

            if (hit != null && hit.getType() != HitResult.Type.MISS) {
                Vec3 point = hit.getLocation();
                // Progress is cut to the hit distance so the final rendered frame stops at the
                // hit.
                shell.progress = shell.origin.distanceTo(point);
                shell.dead = true;

                // A landed shell already has a delayed sound from fireShell; only a shell fired at
                // nothing gets an immediate sound when it hits something.
                if (!shell.landed)
                    SoundEffects.playUi(ModSounds.C105_EXPLODE1.get());

                impact(mc, point, shell.synced);
            } else if (shell.progress >= shell.length) {
                shell.dead = true;
                if (shell.landed)
                    impact(mc, shell.origin.add(shell.direction.scale(shell.length)), shell.synced);
            }
        }

        Iterator<Missile> missileIt = missiles.iterator();

        while (missileIt.hasNext()) {
            Missile missile = missileIt.next();

            if (missile.dead) {
                missileIt.remove();
                continue;
            }

            // Previous orientation is saved before any change for render interpolation.
            missile.prevYaw = missile.yaw;
            missile.prevPitch = missile.pitch;
            missile.prevRoll = missile.roll;
            missile.age++;

            // Synced missiles are dead-reckoned: both position and aim point advance by the
            // missile speed, then position is pulled 20% of the way toward the aim point, or
            // snapped there when more than 32 blocks off. Example: 10 blocks behind means 2 extra
            // blocks this tick.
            if (missile.synced) {
                missile.prevPosition = missile.position;
                missile.position = missile.position.add(missile.direction.scale(ElmenixConfig.getHellfireSpeed()));

                if (missile.aimPoint != null) {
                    missile.aimPoint = missile.aimPoint.add(missile.direction.scale(ElmenixConfig.getHellfireSpeed()));

                    Vec3 delta = missile.aimPoint.subtract(missile.position);
                    double dist = delta.length();

                    if (dist > 32.0) {
                        missile.position = missile.aimPoint;
                        // On a snap the previous position is set too, so render does not draw a
                        // streak across the jump.
                        missile.prevPosition = missile.position;
                    } else if (dist > 0.05)
                        missile.position = missile.position.add(delta.scale(0.2));
                }

                missile.yaw = yawOf(missile.direction);
                missile.pitch = pitchOf(missile.direction);

                spawnMissileTrail(mc, missile);
                missile.lifeTicks++;

                // aimMissile resets lifeTicks, so a mirror that gets no update for over 40 ticks
                // is dropped without an impact.
                if (missile.lifeTicks > HELLFIRE_SYNCED_MAX_LIFE_TICKS) missile.dead = true;
                continue;
            }

            missile.prevPosition = missile.position;

            // Until capture, the target follows the crosshair when the aim point lies at least a
            // block below the missile. Once the missile is within 10 blocks of the ground below
            // it, targeting latches and the target stays fixed.
            if (!missile.targeting) {
                Vec3 aim = Ac130CameraController.getAimTarget(mc);

                if (aim != null && aim.y < missile.position.y - BALLISTICS_MISSILE_TARGET_LOCK_DROP)
                    missile.target = aim;

                if (missile.position.y - heightAt(mc, missile.position) < BALLISTICS_MISSILE_TARGET_CAPTURE_HEIGHT)
                    missile.targeting = true;
            }

            Vec3 toTarget = missile.target.subtract(missile.position);

            if (toTarget.lengthSqr() > 1e-6) {
                Vec3 desired = toTarget.normalize();
                Vec3 turned = steer(missile.direction, desired, HELLFIRE_MAX_TURN);
                // Roll follows the yaw change this turn: roll = roll*0.85 + delta*7, clamped to
                // ±55. Example: a steady 2 degree turn from level adds 14 degrees at first, and
                // 0.85 decay settles near 93, so the clamp holds it at 55.
                float delta = Mth.wrapDegrees(yawOf(turned) - missile.yaw);

                missile.roll = Mth.clamp(missile.roll * 0.85F + delta * 7.0F,
                        -HELLFIRE_MAX_ROLL, HELLFIRE_MAX_ROLL);
                missile.direction = turned;
            } else
                missile.roll *= 0.85F;

            missile.yaw = yawOf(missile.direction);
            missile.pitch = pitchOf(missile.direction);

            double speed = ElmenixConfig.getHellfireSpeed();
            double stepPlan = speed;

            // boostTicks of -1 means the terminal phase has not started. It starts once the
            // remaining distance at cruise speed takes 72 ticks or less, and the explosion sound
            // plays then.
            if (missile.boostTicks < 0) {
                double dist = missile.position.distanceTo(missile.target);
                if (dist / speed <= HELLFIRE_SEEK_TICKS) {
                    missile.boostTicks = HELLFIRE_SEEK_TICKS; SoundEffects.playUi(ModSounds.HELLFIRE_EXPLODE.get());
                }
            }

            if (missile.boostTicks > 0) {
                double dist = missile.position.distanceTo(missile.target);
                // In the terminal phase each step is distance divided by ticks left, clamped to
                // 0.45 to 2.2 times cruise speed, so arrival lines up with the countdown. Example:
                // 144 blocks with 72 ticks left gives 2 blocks per tick.
                stepPlan = Mth.clamp(dist / missile.boostTicks,
                        speed * HELLFIRE_SEEK_MIN_SPEED_SCALE,
                        speed * HELLFIRE_SEEK_MAX_SPEED_SCALE);
                // After reaching zero the counter stays at zero and steps return to cruise speed.
                missile.boostTicks--;
            }

            Vec3 next = missile.position.add(missile.direction.scale(stepPlan));
            // The move is clipped against blocks only; entities do not stop the missile here.
            HitResult hit = mc.level.clip(new ClipContext(missile.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));

            if (hit.getType() != HitResult.Type.MISS) {
                missile.position = hit.getLocation();
                missile.dead = true;

                PacketDistributor.sendToServer(
                        new EffectPayload(5, missile.position, missile.direction, missile.id),
                        new CustomPacketPayload[0]);

                // A missile that hits before its terminal phase plays the sound now; setting zero
                // marks that it has played.
                if (missile.boostTicks < 0) {
                    missile.boostTicks = 0; SoundEffects.playUi(ModSounds.HELLFIRE_EXPLODE.get());
                }

                detonate(mc, missile.position, missile.synced);
            } else {
                missile.position = next;

                spawnMissileTrail(mc, missile);

                // Position updates go out on every second tick of age, each carrying the missile
                // id.
                if (missile.age % HELLFIRE_SYNC_RATE == 0)
                    PacketDistributor.sendToServer(
                            new EffectPayload(4, missile.position, missile.direction, missile.id),
                            new CustomPacketPayload[0]);

                // After 600 ticks without hitting anything the missile detonates where it is.
                if (missile.age > HELLFIRE_MAX_AGE_TICKS) {
                    missile.dead = true;
                    detonate(mc, missile.position, missile.synced);
                }
            }
        }

        FireParticles.tick();
        ExplosionParticles.tick();
        ShockwaveRenderer.tick();

        // Pre-increment ages each flash and drops it once age passes FLASH_TICKS, so a flash
        // survives two ticks.
        flashes.removeIf(flash -> ++flash.age > FLASH_TICKS);
    }

    /**
     * Puts one drifting smoke particle at pos and, one time in four, a crit particle.
     */
    private static void spawnSmoke(Minecraft mc, Vec3 pos) {
        if (mc.level == null) return;

        mc.level.addParticle(ParticleTypes.SMOKE, pos.x, pos.y, pos.z,
                (random.nextDouble() - 0.5) * BALLISTICS_SMOKE_XZ_DRIFT,
                random.nextDouble() * BALLISTICS_SMOKE_Y_DRIFT,
                (random.nextDouble() - 0.5) * BALLISTICS_SMOKE_XZ_DRIFT);

        if (random.nextInt(BALLISTICS_TRAIL_STINK_ODDS) == 0)
            mc.level.addParticle(ParticleTypes.CRIT, pos.x, pos.y, pos.z,
                    (random.nextDouble() - 0.5) * BALLISTICS_STINK_DRIFT,
                    random.nextDouble() * BALLISTICS_STINK_DRIFT,
                    (random.nextDouble() - 0.5) * BALLISTICS_STINK_DRIFT);
    }

    /**
     * Negative infinity when there is no level makes the capture-height test in tick false.
     */
    private static double heightAt(Minecraft mc, Vec3 pos) {
        if (mc.level == null) return Double.NEGATIVE_INFINITY;

        return mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
    }

    /**
     * Places HELLFIRE_TRAIL_INTERP puffs evenly between last and current position, at t=0.25 and
     * 0.75 for two, shifted to the tail and drifting backward horizontally. The first puff adds
     * large smoke every fourth tick of age.
     */
    private static void spawnMissileTrail(Minecraft mc, Missile missile) {
        if (mc.level == null) return;

        Vec3 tail = missile.direction.scale(-BALLISTICS_MISSILE_LENGTH_M);
        int puffs = HELLFIRE_TRAIL_INTERP;

        for (int i = 0; i < puffs; i++) {
            double t = (i + 0.5) / puffs;
            Vec3 point = new Vec3(
                    Mth.lerp(t, missile.prevPosition.x, missile.position.x),
                    Mth.lerp(t, missile.prevPosition.y, missile.position.y),
                    Mth.lerp(t, missile.prevPosition.z, missile.position.z)).add(tail);

            double ox = (random.nextDouble() - 0.5) * BALLISTICS_MISSILE_PUFF_SCATTER;
            double oy = (random.nextDouble() - 0.5) * BALLISTICS_MISSILE_PUFF_SCATTER;
            double oz = (random.nextDouble() - 0.5) * BALLISTICS_MISSILE_PUFF_SCATTER;

            mc.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, point.x + ox, point.y + oy, point.z + oz,
                    -missile.direction.x * BALLISTICS_MISSILE_PUFF_DRIFT,
                    BALLISTICS_MISSILE_PUFF_LIFT,
                    -missile.direction.z * BALLISTICS_MISSILE_PUFF_DRIFT);

            if (i == 0 && missile.age % HELLFIRE_TRAIL_SMOKE_RATE == 0)
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE, point.x + ox, point.y + oy, point.z + oz,
                        0.0, BALLISTICS_MISSILE_SMOKE_LIFT, 0.0);
        }
    }

    /**
     * Thermal view uses an opaque cutout type; otherwise energySwirl when Iris is loaded, else the
     * translucent emissive type.
     */
    private static RenderType getRenderType(ResourceLocation texture, boolean thermal) {
        if (thermal) return RenderType.entityCutoutNoCull(texture);
        if (IrisPipelineSuspender.isIrisLoaded()) return RenderType.energySwirl(texture, 0, 0);

        return RenderType.entityTranslucentEmissive(texture);
    }

    /**
     * Any Throwable, such as a missing class, makes this report no shader pack.
     */
    private static boolean hasShaders() {
        try {
            return IrisPipelineSuspender.isShaderPackActive();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Synced missiles only show the impact. Local ones also schedule the shockwave sound and
     * camera countdown with the same delay and send ExplodePayload with 12.0 and 1. With a
     * distance factor of 0.0 the delay is 45 ticks at any distance.
     */
    private static void detonate(Minecraft mc, Vec3 pos, boolean synced) {
        if (mc.level == null) return;

        if (synced) {
            spawnImpact(mc, pos, 3.4F);
            return;
        }

        double dist = mc.gameRenderer.getMainCamera().getPosition().distanceTo(pos);
        int delay = Math.max(BALLISTICS_HELLFIRE_DELAY_MIN_TICKS,
                HELLFIRE_DELAY_BASE_TICKS + (int) Math.round(dist * HELLFIRE_DELAY_FAR_FACTOR));

        SoundEffects.playDelayed(delay, ModSounds.SHOCKWAVE.get(), 1.0F, 1.0F);
        Ac130CameraController.setCountdown(delay, BALLISTICS_36MM_EFFECT_TYPE);

        spawnImpact(mc, pos, 3.4F);
        PacketDistributor.sendToServer(new ExplodePayload(pos, BALLISTICS_36MM_DAMAGE_BLOCKS, 1),
                new CustomPacketPayload[0]);
    }

    /**
     * Shell impacts use a smaller 1.6 intensity; only local shells send ExplodePayload, with 3.2
     * and 0.
     */
    private static void impact(Minecraft mc, Vec3 pos, boolean synced) {
        if (mc.level == null) return;

        spawnImpact(mc, pos, 1.6F);

        if (!synced)
            PacketDistributor.sendToServer(new ExplodePayload(pos, BALLISTICS_40MM_DAMAGE_BLOCKS, 0),
                    new CustomPacketPayload[0]);
    }

    /**
     * Empties the lists and the three particle systems; missileCounter is left alone, so later ids
     * keep increasing.
     */
    public static void clear() {
        tracers.clear();
        flashes.clear();
        shells.clear();
        missiles.clear();
        sparks.clear();
        FireParticles.clear();
        ExplosionParticles.clear();
        ShockwaveRenderer.clear();
    }

    /**
     * Draws the world-space effects in order: tracers, shells, missiles, flashes, then the fire or
     * explosion particles. The early exit only checks the lists and the two particle counts.
     */
    public static void render(PoseStack poseStack, Camera camera, float partialTick) {
        if (tracers.isEmpty() && flashes.isEmpty() && shells.isEmpty()
                && missiles.isEmpty() && FireParticles.countParticles() == 0
                && ExplosionParticles.count() == 0)
            return;

        boolean thermal = ThermalMode.isThermalActive();
        Vec3 cameraPos = camera.getPosition();

        poseStack.pushPose();
        // Translating by the negative camera position lets every vertex below be given in world
        // coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        PoseStack.Pose last = poseStack.last();
        Matrix4f mat = last.pose();
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        RenderType tracerRT = getRenderType(TRACER_TEXTURE, thermal);
        MultiBufferSource tracerBuffers = thermal ? new ThermalBufferSource(bufferSource, 0.75F) : bufferSource;
        VertexConsumer tracerVc = tracerBuffers.getBuffer(tracerRT);

        for (Tracer tracer : tracers) {
            double progress = Mth.lerp(partialTick, tracer.prevProgress, tracer.progress);
            Vec3 head = tracer.origin.add(tracer.direction.scale(progress));
            // The tail grows with distance flown up to 12 blocks; tracers with under a quarter
            // block of tail are skipped.
            double tailLen = Math.min(BALLISTICS_TRACER_TRAIL_M, progress);

            if (tailLen < 0.25) continue;

            // Width grows with distance past 3.5 blocks so tracers stay visible: at 350 blocks it
            // is 0.006 × 100 = 0.6.
            double width = BALLISTICS_TRACER_WIDTH_M
                    * Math.max(1.0, cameraPos.distanceTo(head) / 3.5);
            Vec3 tail = head.subtract(tracer.direction.scale(tailLen));

            renderBeam(tracerVc, mat, last, tail, head, width, cameraPos);
        }

        // Each group's batch is ended right away, which fixes the draw order between groups.
        bufferSource.endBatch(tracerRT);

        // In thermal view each shell is a camera-facing 16-wedge disc whose size grows with
        // sqrt(dist/50), capped at 1% of the distance. Example: at 200 blocks the flare is 2, so
        // rx is 0.6 against a cap of 2.
        if (thermal && !shells.isEmpty()) {
            RenderType glowRT = RenderType.entityCutoutNoCull(WHITE_TEXTURE);
            VertexConsumer glowVc = bufferSource.getBuffer(glowRT);

            for (Shell shell : shells) {
                double progress = Mth.lerp(partialTick, shell.prevProgress, shell.progress);
                Vec3 head = shell.origin.add(shell.direction.scale(progress));
                double dist = cameraPos.distanceTo(head);

                // Shells within 3 blocks of the camera are not drawn.
                if (dist < 3.0) continue;

                double flare = Math.max(1.0, Math.sqrt(dist / BALLISTICS_SHELL_GROWTH_RANGE));
                double rx = BALLISTICS_SHELL_THERMAL_WIDTH_M * flare;
                double ry = BALLISTICS_SHELL_THERMAL_HEIGHT_M * flare;
                double cap = dist * BALLISTICS_APPARENT_SIZE_CAP;

                // Scaling both radii by the same factor keeps the ellipse shape when the cap
                // applies.
                if (rx > cap) {
                    double s = cap / rx;
                    rx *= s; ry *= s;
                }

                renderTube(glowVc, mat, last, cameraPos, head, rx, ry, 240, 90);
            }

            bufferSource.endBatch(glowRT);
        }

        // Outside thermal, each shell is a head billboard plus ten trailing ones spaced 1.2 blocks
        // back, fading by k squared. Example: i=5 gives k≈0.545, alpha 44 and size about 0.49;
        // i=10 gives alpha 1, which is skipped.
        if (!thermal && !shells.isEmpty()) {
            RenderType shellRT = getRenderType(SHELL_TEXTURE, thermal);
            VertexConsumer shellVc = bufferSource.getBuffer(shellRT);

            for (Shell shell : shells) {
                double frontPos = Mth.lerp(partialTick, shell.prevProgress, shell.progress);

                for (int i = 0; i <= BALLISTICS_SHELL_TRAIL_SEGMENTS; i++) {
                    double progress = frontPos - BALLISTICS_SHELL_TRAIL_LENGTH_M * i / BALLISTICS_SHELL_TRAIL_SEGMENTS;

                    // Trail points behind the muzzle end the loop, since later ones lie further
                    // back.
                    if (progress <= 0.0) break;

                    Vec3 head = shell.origin.add(shell.direction.scale(progress));
                    double dist = cameraPos.distanceTo(head);

                    if (dist < 3.0) continue;

                    double k = 1.0 - (double) i / (BALLISTICS_SHELL_TRAIL_SEGMENTS + 1);
                    double bright = i == 0 ? 1.0 : 0.28 + 0.72 * k * k;
                    int alpha = (int) (i == 0 ? 235.0 : 150.0 * k * k);

                    if (alpha < 5) continue;

                    double flare = Math.max(1.0, Math.sqrt(dist / BALLISTICS_SHELL_GROWTH_RANGE));
                    double rx = BALLISTICS_SHELL_WIDTH_M * flare * bright;
                    double ry = BALLISTICS_SHELL_HEIGHT_M * flare * bright;
                    double cap = dist * BALLISTICS_APPARENT_SIZE_CAP;

                    if (rx > cap) { double s = cap / rx; rx *= s; ry *= s; }

                    renderSheath(shellVc, mat, last, cameraPos, head, rx, ry, alpha);
                }
            }

            bufferSource.endBatch(shellRT);
        }

        if (!missiles.isEmpty()) {
            MultiBufferSource missileBuffers = thermal ? new ThermalBufferSource(bufferSource, 0.98F) : bufferSource;
            MissileModel model = MissileModel.getInstance();

            if (model != null) {
                for (Missile missile : missiles) {
                    double x = Mth.lerp(partialTick, missile.prevPosition.x, missile.position.x);
                    double y = Mth.lerp(partialTick, missile.prevPosition.y, missile.position.y);
                    double z = Mth.lerp(partialTick, missile.prevPosition.z, missile.position.z);
                    Vec3 pos = new Vec3(x, y, z);

                    // Missiles within 2.5 blocks of the camera are not drawn.
                    if (cameraPos.distanceToSqr(pos) < 2.5 * 2.5)
                        continue;

                    // rotLerp interpolates yaw the short way across ±180, which plain lerp would
                    // not.
                    float yaw = Mth.rotLerp(partialTick, missile.prevYaw, missile.yaw);
                    float pit = Mth.lerp(partialTick, missile.prevPitch, missile.pitch);
                    float rol = Mth.lerp(partialTick, missile.prevRoll, missile.roll);

                    poseStack.pushPose();
                    poseStack.translate(pos.x, pos.y, pos.z);
                    // Yaw is negated because the model turns counter to Minecraft's yaw
                    // convention; rotations apply yaw, then pitch, then roll about the missile's
                    // own axes.
                    poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
                    poseStack.mulPose(Axis.XP.rotationDegrees(pit));
                    poseStack.mulPose(Axis.ZP.rotationDegrees(rol));
                    poseStack.scale(BALLISTICS_MISSILE_SCALE, BALLISTICS_MISSILE_SCALE, BALLISTICS_MISSILE_SCALE);

                    // 0xF000F0 is the packed full-bright lightmap value, so the model ignores
                    // world light.
                    model.render(poseStack, missileBuffers, 0xF000F0);
                    poseStack.popPose();
                }

                MissileModel.flush(bufferSource);
            }
        }

        RenderType flashRT = getRenderType(FLASH_TEXTURE, thermal);
        VertexConsumer flashVc = bufferSource.getBuffer(flashRT);

        for (Flash flash : flashes) {
            // The fade runs over FLASH_FADE_TICKS: age 1 gives t≈0.67 and width 1.03, age 2 gives
            // t≈0.33 and width about 0.77.
            float t = 1.0F - flash.age / FLASH_FADE_TICKS;
            double width = BALLISTICS_FLASH_WIDTH_M * (0.5 + 0.8 * t);

            renderStreak(flashVc, mat, last, cameraPos, flash.position, width, (int) (255.0F * t));
        }

        bufferSource.endBatch(flashRT);
        // The pose is popped before the particle renderers, which take the camera and do their own
        // transform.
        poseStack.popPose();

        // Thermal view picks the particle renderer by the thermal legacy switch, normal view by
        // the plain one; thermal uses cutout types and the true flag.
        if (thermal) {
            if (ElmenixConfig.isLegacyEffectThermal())
                ExplosionParticles.render(poseStack, camera, partialTick, bufferSource, RenderType::entityCutoutNoCull, RenderType::entityCutoutNoCull, true);
            else
                FireParticles.render(poseStack, camera, partialTick, bufferSource, RenderType::entityCutoutNoCull, RenderType::entityCutoutNoCull, true);
        } else if (ElmenixConfig.isLegacyEffect())
            ExplosionParticles.render(poseStack, camera, partialTick, bufferSource,
                    tex -> getRenderType(tex, false), RenderType::entityTranslucent, false);
        else
            FireParticles.render(poseStack, camera, partialTick, bufferSource,
                    tex -> getRenderType(tex, false), RenderType::entityTranslucent, false);

        // Flushes whatever the particle renderers left in the shared buffer.
        bufferSource.endBatch();
    }

    /**
     * Draws the segment as a square prism of four side quads plus one quad through the axis turned
     * toward the camera, so the beam keeps width when seen edge-on.
     */
    private static void renderBeam(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last, Vec3 from, Vec3 to, double width, Vec3 cameraPos) {
        Vec3 axis = to.subtract(from);

        if (axis.lengthSqr() < 1e-8) return;

        Vec3 d = axis.normalize();
        // The helper axis switches to X when the beam is almost vertical, so the cross product
        // cannot collapse.
        Vec3 pick = Math.abs(d.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = d.cross(pick).normalize();
        Vec3 up = d.cross(right).normalize();
        double h = width * 0.5;

        Vec3 r1 = right.scale(h);
        Vec3 u1 = up.scale(h);
        Vec3 a1 = from.add(r1).add(u1);
        Vec3 a2 = from.add(r1).subtract(u1);
        Vec3 a3 = from.subtract(r1).subtract(u1);
        Vec3 a4 = from.subtract(r1).add(u1);
        Vec3 b1 = to.add(r1).add(u1);
        Vec3 b2 = to.add(r1).subtract(u1);
        Vec3 b3 = to.subtract(r1).subtract(u1);
        Vec3 b4 = to.subtract(r1).add(u1);

        renderQuad(vc, mat, last, a1, a2, b2, b1);
        renderQuad(vc, mat, last, a2, a3, b3, b2);
        renderQuad(vc, mat, last, a3, a4, b4, b3);
        renderQuad(vc, mat, last, a4, a1, b1, b4);

        Vec3 mid = from.add(to).scale(0.5);
        Vec3 toCam = cameraPos.subtract(mid);

        if (toCam.lengthSqr() > 1e-8) {
            Vec3 side = d.cross(toCam.normalize());

            if (side.lengthSqr() > 1e-8) {
                side = side.normalize().scale(h);
                renderQuad(vc, mat, last,
                        from.subtract(side), from.add(side),
                        to.add(side), to.subtract(side));
            }
        }
    }

    /**
     * Emits the quad twice, the second time in reverse order, so it shows from both sides whatever
     * culling the render type uses.
     */
    private static void renderQuad(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        putTexturedVertex(vc, mat, last, a, 0.0F, 0.0F, 255);
        putTexturedVertex(vc, mat, last, b, 0.0F, 1.0F, 255);
        putTexturedVertex(vc, mat, last, c, 1.0F, 1.0F, 255);
        putTexturedVertex(vc, mat, last, d, 1.0F, 0.0F, 255);
        putTexturedVertex(vc, mat, last, d, 1.0F, 0.0F, 255);
        putTexturedVertex(vc, mat, last, c, 1.0F, 1.0F, 255);
        putTexturedVertex(vc, mat, last, b, 0.0F, 1.0F, 255);
        putTexturedVertex(vc, mat, last, a, 0.0F, 0.0F, 255);
    }

    /**
     * Camera-facing square billboard of the given width centered on position, drawn in both
     * windings; zero alpha or a camera at the point draws nothing.
     */
    private static void renderStreak(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last, Vec3 cameraPos, Vec3 position, double width, int alpha) {
        if (alpha <= 0) return;

        Vec3 toMuzzle = cameraPos.subtract(position);

        if (toMuzzle.lengthSqr() < 1e-6) return;

        Vec3 toCam = toMuzzle.normalize();
        Vec3 side = toCam.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        double hw = width * 0.5;
        Vec3 right = side.normalize().scale(hw);
        Vec3 up = toCam.cross(right).normalize().scale(hw);

        Vec3 v0 = position.subtract(right).subtract(up);
        Vec3 v1 = position.subtract(right).add(up);
        Vec3 v2 = position.add(right).add(up);
        Vec3 v3 = position.add(right).subtract(up);

        putTexturedVertex(vc, mat, last, v0, 0.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v1, 0.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v2, 1.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v3, 1.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v3, 1.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v2, 1.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v1, 0.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v0, 0.0F, 0.0F, alpha);
    }

    /**
     * Camera-facing rectangle of half-width rx and half-height ry at head, in both windings.
     */
    private static void renderSheath(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last,
                                     Vec3 cameraPos, Vec3 head, double rx, double ry, int alpha) {
        Vec3 axis = cameraPos.subtract(head);

        if (axis.lengthSqr() < 1e-6) return;

        Vec3 d = axis.normalize();
        Vec3 side = d.cross(new Vec3(0, 1, 0));

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        Vec3 up = d.cross(right).normalize();
        Vec3 r = right.scale(rx), u = up.scale(ry);

        Vec3 v0 = head.subtract(r).subtract(u);
        Vec3 v1 = head.subtract(r).add(u);
        Vec3 v2 = head.add(r).add(u);
        Vec3 v3 = head.add(r).subtract(u);

        putTexturedVertex(vc, mat, last, v0, 0.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v1, 0.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v2, 1.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v3, 1.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v3, 1.0F, 0.0F, alpha);
        putTexturedVertex(vc, mat, last, v2, 1.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v1, 0.0F, 1.0F, alpha);
        putTexturedVertex(vc, mat, last, v0, 0.0F, 0.0F, alpha);
    }

    /**
     * Fills a 16-wedge ellipse facing the camera; each wedge is a quad with the center repeated,
     * so its first two vertices coincide and it draws as a triangle. Center vertices get 240 and
     * rim vertices 90.
     */
    private static void renderTube(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last,
                                   Vec3 cameraPos, Vec3 head, double rx, double ry, int centerAlpha, int sideAlpha) {
        Vec3 axis = cameraPos.subtract(head);

        if (axis.lengthSqr() < 1e-6) return;

        Vec3 d = axis.normalize();
        Vec3 pick = new Vec3(0, 1, 0);
        Vec3 side = d.cross(pick);

        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        Vec3 right = side.normalize();
        Vec3 up = d.cross(right).normalize();
        int segments = 16;

        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            Vec3 s0 = head.add(right.scale(Math.cos(a0) * rx)).add(up.scale(Math.sin(a0) * ry));
            Vec3 s1 = head.add(right.scale(Math.cos(a1) * rx)).add(up.scale(Math.sin(a1) * ry));

            putVertex(vc, mat, last, head, centerAlpha);
            putVertex(vc, mat, last, head, centerAlpha);
            putVertex(vc, mat, last, s0, sideAlpha);
            putVertex(vc, mat, last, s1, sideAlpha);
        }
    }

    private static void putVertex(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last, Vec3 p, int alpha) {
        vc.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0, alpha, 0, 255)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(last, 0.0F, 1.0F, 0.0F);
    }

    /**
     * White tint with the given alpha, full-bright light and a fixed up normal, so the texture
     * alone decides the look.
     */
    private static void putTexturedVertex(VertexConsumer vc, Matrix4f mat, PoseStack.Pose last, Vec3 p, float u, float v, int alpha) {
        vc.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(last, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Tick counts fireShell subtracts from the shell's total time to schedule the impact sound;
     * entry i pairs with the i-th explosion sound.
     */
    private static final int[] SHOT_SOUND_SLOTS = {44, 43, 47};

    private static final int[] FALLBACK_SLOTS = {24, 0, 33};

    /**
     * Extra ticks added to a shell's travel time before the sound slot is subtracted.
     */
    private static final int FALLBACK_IMPACT_DELAY_TICKS = 20;

    private static final ResourceLocation TRACER_TEXTURE = ResourceLocation.fromNamespaceAndPath("ac130",
            "textures/entity/tracer.png");
    private static final ResourceLocation FLASH_TEXTURE = ResourceLocation.fromNamespaceAndPath("ac130",
            "textures/entity/flash.png");
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("ac130",
            "textures/entity/white.png");
    private static final ResourceLocation SHELL_TEXTURE = ResourceLocation.fromNamespaceAndPath("ac130",
            "textures/entity/shell105.png");

    /**
     * Largest gap in blocks between a hit and the surface below it for groundHeight to still snap
     * to the surface.
     */
    private static final double IMPACT_HEIGHT_TOLERANCE = 6.0;

    /**
     * Reach in blocks of every aim ray and of tracer rounds that hit nothing.
     */
    private static final double MAX_RANGE = 400.0;
    // Gun muzzle offset from the eye, along forward / right / up.
    private static final double GUN_OFFSET_FORWARD = -4.0;
    private static final double GUN_OFFSET_RIGHT = -1.7;
    private static final double GUN_OFFSET_UP = -1.2;

    /**
     * Longest tracer tail in blocks and its base width before distance scaling.
     */
    private static final double BALLISTICS_TRACER_TRAIL_M = 12.0;
    private static final double BALLISTICS_TRACER_WIDTH_M = 0.006;

    /**
     * Half-extents of shell billboards (normal, then thermal) before flare; flare only grows past
     * 50 blocks, and size is capped at 1% of the camera distance.
     */
    private static final double BALLISTICS_SHELL_WIDTH_M = 0.4;
    private static final double BALLISTICS_SHELL_HEIGHT_M = 0.23;
    private static final double BALLISTICS_SHELL_THERMAL_WIDTH_M = 0.3;
    private static final double BALLISTICS_SHELL_THERMAL_HEIGHT_M = 0.17;
    private static final double BALLISTICS_SHELL_GROWTH_RANGE = 50.0;
    private static final double BALLISTICS_APPARENT_SIZE_CAP = 0.01;
    /**
     * Trail billboards behind a shell head and the length in blocks they span.
     */
    private static final int BALLISTICS_SHELL_TRAIL_SEGMENTS = 10;
    private static final double BALLISTICS_SHELL_TRAIL_LENGTH_M = 12.0;

    private static final double BALLISTICS_FLASH_WIDTH_M = 1.0;
    /**
     * Flash lifetime in ticks and the tick count its fade is measured against.
     */
    private static final int FLASH_TICKS = 2;
    private static final float FLASH_FADE_TICKS = 3.0F;

    private static final double BALLISTICS_SMOKE_XZ_DRIFT = 0.04;
    private static final double BALLISTICS_SMOKE_Y_DRIFT = 0.05;
    /**
     * One in this many smoke puffs also spawns a crit particle.
     */
    private static final int BALLISTICS_TRAIL_STINK_ODDS = 4;
    private static final double BALLISTICS_STINK_DRIFT = 0.1;

    private static final float BALLISTICS_MISSILE_SCALE = 2.2F;
    /**
     * Distance from a missile's model position back to its tail, used by the trail and
     * getMissilePositions.
     */
    private static final double BALLISTICS_MISSILE_LENGTH_M = 1.2100000262260437;
    /**
     * Blocks the crosshair point must lie below a local missile to retarget it, and height above
     * ground where the target latches.
     */
    private static final double BALLISTICS_MISSILE_TARGET_LOCK_DROP = 1.0;
    private static final double BALLISTICS_MISSILE_TARGET_CAPTURE_HEIGHT = 10.0;
    private static final double BALLISTICS_MISSILE_PUFF_SCATTER = 0.12;
    private static final double BALLISTICS_MISSILE_PUFF_DRIFT = 0.02;
    private static final double BALLISTICS_MISSILE_PUFF_LIFT = 0.015;
    private static final double BALLISTICS_MISSILE_SMOKE_LIFT = 0.01;

    private static final int HELLFIRE_TRAIL_INTERP = 2;
    private static final int HELLFIRE_TRAIL_SMOKE_RATE = 4;
    /**
     * Degrees a local missile may turn per tick and the roll limit in degrees.
     */
    private static final float HELLFIRE_MAX_TURN = 2.6F;
    private static final float HELLFIRE_MAX_ROLL = 55.0F;
    /**
     * Length of the terminal phase in ticks and its step-speed bounds as multiples of cruise
     * speed.
     */
    private static final int HELLFIRE_SEEK_TICKS = 72;
    private static final double HELLFIRE_SEEK_MIN_SPEED_SCALE = 0.45;
    private static final double HELLFIRE_SEEK_MAX_SPEED_SCALE = 2.2;
    /**
     * Ticks between position packets, tick limit for local missiles, and ticks a synced mirror
     * lasts without updates.
     */
    private static final int HELLFIRE_SYNC_RATE = 2;
    private static final int HELLFIRE_MAX_AGE_TICKS = 600;
    private static final int HELLFIRE_SYNCED_MAX_LIFE_TICKS = 40;

    private static final int BALLISTICS_HELLFIRE_DELAY_MIN_TICKS = 0;
    /**
     * Detonation delay in ticks is base plus distance times the factor, floored at the minimum.
     */
    private static final int HELLFIRE_DELAY_BASE_TICKS = 45;
    private static final double HELLFIRE_DELAY_FAR_FACTOR = 0.0;
    private static final int BALLISTICS_36MM_EFFECT_TYPE = 66;
    private static final float BALLISTICS_36MM_DAMAGE_BLOCKS = 12.0F;
    private static final float BALLISTICS_40MM_DAMAGE_BLOCKS = 3.2F;

    /**
     * One shared generator for spread, particle jitter and sound choice.
     */
    private static final Random random = new Random();

    /**
     * Plain ArrayLists read by tick and render and appended to by the spawn and fire methods; only
     * the iterators in tick and the flash removeIf take items out.
     */
    private static final List<Tracer> tracers = new ArrayList<>();
    private static final List<Flash> flashes = new ArrayList<>();
    private static final List<Shell> shells = new ArrayList<>();
    private static final List<Missile> missiles = new ArrayList<>();
    private static final List<Spark> sparks = new ArrayList<>();

    /**
     * Last id issued to a local missile; starts at 0 and is never reset.
     */
    private static int missileCounter;

    /**
     * One missile. Local ones steer toward target and count age; synced ones follow aimPoint and
     * count lifeTicks since their last update. dead items are removed on the next tick.
     */
    static final class Missile {
        Vec3 position;
        Vec3 prevPosition;
        Vec3 direction;
        Vec3 target;
        boolean targeting;
        /**
         * -1 means the terminal phase has not begun; positive values count down its ticks.
         */
        int boostTicks = -1;
        int id;
        boolean synced;
        int lifeTicks;
        Vec3 aimPoint;
        boolean dead;
        int age;
        float yaw;
        float prevYaw;
        float pitch;
        float prevPitch;
        float roll;
        float prevRoll;

        /**
         * Previous position and angles start equal to current so the first frame draws no streak.
         */
        Missile(Vec3 position, Vec3 direction, Vec3 target) {
            this.position = position;
            this.prevPosition = position;
            this.direction = direction;
            this.target = target;
            this.yaw = yawOf(direction);
            this.pitch = pitchOf(direction);
            this.prevYaw = this.yaw;
            this.prevPitch = this.pitch;
        }
    }

    /**
     * A tracer moves progress from 0 to length along direction from origin; end is the hit point
     * reported to the server and can differ from origin plus direction times length when spread
     * was applied.
     */
    static final class Tracer {
        final Vec3 origin;
        final Vec3 direction;
        final double length;
        final Vec3 end;
        boolean synced;
        double progress;
        double prevProgress;
        boolean dead;

        Tracer(Vec3 origin, Vec3 direction, double length, Vec3 end) {
            this.origin = origin;
            this.direction = direction;
            this.length = length;
            this.end = end;
        }
    }

    /**
     * A shell moves progress along direction by speed each tick up to length; landed defaults to
     * true and only fireShell clears it.
     */
    static final class Shell {
        final Vec3 origin;
        final Vec3 direction;
        final double length;
        final double speed;
        double progress;
        double prevProgress;
        boolean dead;
        boolean synced;
        boolean landed = true;

        Shell(Vec3 origin, Vec3 direction, double length, double speed) {
            this.origin = origin;
            this.direction = direction;
            this.length = length;
            this.speed = speed;
        }
    }

    /**
     * A flash position with an age in ticks, removed by tick once age passes FLASH_TICKS.
     */
    static final class Flash {
        final Vec3 position;
        int age;

        Flash(Vec3 position) {
            this.position = position;
        }
    }

    static final class Spark {
        final Vec3 position;
        final float size;
        int age;

        Spark(Vec3 position, float size) {
            this.position = position;
            this.size = size;
        }
    }
}
