/*
 * Runs a client-side explosion effect made of two static pools: short-lived particles, and
 * longer-lived bursts that release new particles on every tick. spawn seeds one explosion. It adds
 * flash, fireball, spark and debris particles directly, then queues a dust burst plus either an
 * ember burst or a smoke burst. tick should run once per game tick: it turns the wind, lets bursts
 * emit, then moves, ages and removes particles and adds debris trails. render runs per frame,
 * blends each particle between its previous and current position with partialTick, and draws quads
 * grouped by texture. It also sets the thermal flag that every colour function reads.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * All state is static and the constructor is private, so every caller shares one set of particle
 * and burst pools.
 */
public final class FireEffects {
    private static final String MOD_ID = "ac130";
    private static final ResourceLocation FIRE_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/fire.png");
    /**
     * The index into this array is a particle's frame, so frame values must stay within 0..7.
     */
    private static final ResourceLocation[] PUFF_TEXTURES = new ResourceLocation[8];
    static {
        // Index i holds puff_(i+1), so index 0 is puff_1 and index 7 is puff_8.
        for (int i = 0; i < 8; i++) {
            PUFF_TEXTURES[i] = new ResourceLocation(MOD_ID, "textures/entity/fx/puff/puff_" + (i + 1) + ".png");
        }
    }
    private static final ResourceLocation EMBER_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/ember.png");
    private static final ResourceLocation DEBRIS_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/debris.png");
    /**
     * One generator feeds spawning, burst emission, trails and orbit wobble alike.
     */
    private static final Random random = new Random();
    /**
     * Written at the start of each render call and read by every colour and size rule during that
     * call; it keeps its last value between frames.
     */
    private static boolean thermalMode;
    /**
     * tick walks this list from the end so that removing by index does not skip the next element.
     */
    private static final List<Particle> particles = new ArrayList<>();
    /**
     * A soft cap. spawn checks it once before adding a whole explosion, and bursts and trails test
     * it while emitting, so the count can go somewhat past it.
     */
    private static final int MAX_PARTICLES = 6000;
    /**
     * Counts fireball particles, not explosions; at 44 or more live fireballs a new spawn adds no
     * fireballs at all.
     */
    private static final int MAX_FIRE = 44;
    /**
     * Type ids pick the update path, the colour rule and the render pass; the values only need to
     * be distinct.
     */
    private static final int TYPE_FLASH = 0;
    private static final int TYPE_FIREBALL = 1;
    private static final int TYPE_STREAK = 3;
    private static final int TYPE_DEBRIS = 4;
    private static final int TYPE_EMBER = 5;
    private static final int TYPE_DUST = 7;
    private static final int TYPE_SMOKE = 8;
    private static final float BASE_SIZE = 0.34f;
    /**
     * At or above this clamped scale an explosion gets an ember burst instead of a smoke burst.
     */
    private static final float HEAVY_THRESHOLD = 2.4f;
    /**
     * The wind starts at a random angle and turns by windSpeed radians per tick, at most 0.001
     * either way; tick caches its cosine and sine for the particle updates.
     */
    private static double windAngle = Math.random() * Math.PI * 2.0;
    private static double windSpeed = (Math.random() - 0.5) * 0.002;
    private static double windCos = Math.cos(windAngle);
    private static double windSin = Math.sin(windAngle);
    /**
     * Base wind speed in blocks per tick; heat, height and a fixed factor for orbiting embers
     * scale it.
     */
    private static final double DRIFT_STEP = 0.01;
    private static final List<Burst> bursts = new ArrayList<>();
    /**
     * addBurst drops the oldest bursts first so no more than 24 are alive at once.
     */
    private static final int MAX_BURSTS = 24;
    /**
     * Only the first this many puff frames are drawn in thermal mode, so puffs with a higher frame
     * vanish there.
     */
    private static final int PUFF_COUNT = 3;
    private static final float MIN_SPARK_SIZE = 0.12f;
    /**
     * One shared array that thermalColor returns; callers only read it, which keeps the sharing
     * harmless.
     */
    private static final int[] TRANSPARENT_COLOR = {0, 0, 0, 0};

    private FireEffects() {}

    /**
     * Drops every particle and burst at once; emission stops immediately because the bursts go
     * too.
     */
    public static void clear() {
        particles.clear();
        bursts.clear();
    }

    public static int particleCount() {
        return particles.size();
    }

    /**
     * Adds one explosion at origin. baseY is the ground height used for debris and dust, and scale
     * sets size, counts and speeds.
     */
    public static void spawn(Vec3 origin, float scale, double baseY) {
        // Skips the whole explosion, not part of it, when the pool is already over the cap.
        if (particles.size() > MAX_PARTICLES) return;
        // Scales below 0.3 are raised, so for example 0.1 behaves as 0.3.
        float s = Math.max(0.3f, scale);
        float strength = 1.0f;
        // With scale 2.4 this is true and embers replace smoke; with scale 2.0 the smoke burst is
        // used.
        boolean heavy = s >= HEAVY_THRESHOLD;
        spawnFlash(origin, s);
        spawnFireball(origin, s);
        spawnSparks(origin, s, strength);
        spawnDebris(origin, baseY, s, strength);
        spawnDust(origin, baseY, s, strength);
        if (heavy) {
            spawnEmbers(origin, s, strength);
        } else {
            spawnSmoke(origin, s, strength);
        }
    }

    /**
     * A single short flash: it lives 3 ticks, sits 0.35 × scale above the origin and grows by 1.1
     * × scale per tick.
     */
    private static void spawnFlash(Vec3 origin, float scale) {
        Particle flash = createParticle(origin.f_82479_, origin.f_82480_ + 0.35 * scale, origin.f_82481_, TYPE_FLASH);
        flash.size = 0.5f * scale;
        flash.sizeGrowth = 1.1f * scale;
        flash.maxAge = 3;
        flash.brightness = 1.0f;
        addParticle(flash);
    }

    /**
     * Builds a cluster of fireball billboards that share one colour seed. Index 0 is a core at the
     * centre with no delay, and the rest are scattered around it and start later.
     */
    private static void spawnFireball(Vec3 origin, float scale) {
        // The cap check happens once, so a cluster can push the fireball count past 44 by up to 5.
        if (countOfType(TYPE_FIREBALL) >= MAX_FIRE) return;
        final int colorSeed = BlastSprites.randomKind(random);
        // The loop runs count + 1 times: 3 fireballs for scale up to 2.0 and 5 above it.
        int count = scale <= 2.0f ? 2 : 4;
        float size = 3.3f * scale;
        for (int i = 0; i <= count; i++) {
            boolean core = i == 0;
            // The core gets a direction with no offset, so its radius and velocity stay zero and
            // it sits exactly above the origin.
            Vec3 direction = core ? Vec3.f_82478_ : randomDirection();
            // Satellites sit 0.45 to 1.0 × scale from the centre, with their vertical offset
            // halved to flatten the cluster.
            double radius = core ? 0.0 : (0.45 + random.nextDouble() * 0.55) * scale;
            Particle fireball = createParticle(
                    origin.f_82479_ + direction.f_82479_ * radius,
                    origin.f_82480_ + 0.35 * scale + (core ? 0.0 : direction.f_82480_ * radius * 0.5),
                    origin.f_82481_ + direction.f_82481_ * radius,
                    TYPE_FIREBALL);
            fireball.colorSeed = colorSeed;
            fireball.alpha = BlastSprites.getIntensity(colorSeed);
            fireball.size = BlastSprites.scaleProgress(colorSeed, size * (core ? 1.0f : 0.5f));
            // Satellites wait before appearing; at scale 1 the delay is 2 + nextInt(6), so 2 to 7
            // ticks. Delayed particles neither age nor render.
            fireball.delay = core ? 0 : 2 + random.nextInt((int) (3.0f + 3.0f * scale));
            fireball.velX = direction.f_82479_ * 0.012 * scale;
            fireball.velZ = direction.f_82481_ * 0.012 * scale;
            fireball.drag = 0.95f;
            fireball.heat = 0.30f;
            fireball.groundY = origin.f_82480_;
            fireball.lift = 0.005f * scale;
            fireball.mirrored = random.nextBoolean();
            // fadeStart is where the frame animation ends and the alpha fade begins. At scale 1 it
            // is 62 to 71 ticks, and maxAge adds 22 more.
            fireball.fadeStart = (int) (46.0f + 16.0f * scale) + random.nextInt(10);
            fireball.maxAge = fireball.fadeStart + (int) (16.0f + 6.0f * scale);
            addParticle(fireball);
        }
    }

    /**
     * Sparks fly out from one point along evenly spread directions. About 22% are "big",
     * travelling faster and living longer.
     */
    private static void spawnSparks(Vec3 origin, float scale, float strength) {
        // At scale 1 with strength 1 this gives 36 sparks.
        int count = countForScale(16.0f + 20.0f * scale, strength);
        for (int i = 0; i < count; i++) {
            // spherePoint spreads the directions by index, so the burst covers the sphere evenly
            // instead of clumping.
            Vec3 direction = spherePoint(i, count);
            boolean big = random.nextFloat() < 0.22f;
            double speed = (big ? (0.9 + random.nextDouble() * 1.1) : (0.35 + random.nextDouble() * 0.6)) * scale;
            Particle spark = createParticle(origin.f_82479_, origin.f_82480_ + 0.3 * scale, origin.f_82481_, TYPE_STREAK);
            spark.velX = direction.f_82479_ * speed;
            // The absolute vertical component plus a fixed upward kick means every spark starts
            // moving upward, and gravity then pulls it down.
            spark.velY = Math.abs(direction.f_82480_) * speed * 0.85 + 0.10 * scale;
            spark.velZ = direction.f_82481_ * speed;
            spark.size = (0.035f + random.nextFloat() * 0.045f) * (0.6f + 0.12f * scale);
            // Big sparks live 20 to 59 ticks, others 20 to 41.
            spark.maxAge = 20 + random.nextInt(big ? 40 : 22);
            spark.drag = 0.945f;
            spark.gravity = 0.03f;
            spark.brightness = 0.8f + random.nextFloat() * 0.2f;
            addParticle(spark);
        }
    }

    /**
     * Debris chunks are tinted with the ground colour below the origin. They are thrown upward,
     * tumble, leave smoke trails and settle on landing.
     */
    private static void spawnDebris(Vec3 origin, double baseY, float scale, float strength) {
        // At scale 1 this gives 7 chunks.
        int count = countForScale(3.0f + 4.0f * scale, strength);
        // A temporary Burst serves only to receive the sampled colour; it is never queued.
        Burst colorSample = new Burst();
        sampleBlockColor(colorSample, origin.f_82479_, baseY, origin.f_82481_);
        int red = colorSample.red;
        int green = colorSample.green;
        int blue = colorSample.blue;
        for (int i = 0; i < count; i++) {
            Vec3 direction = randomDirection();
            double speed = (0.25 + random.nextDouble() * 0.55) * scale;
            // Chunks start 0.3 above baseY, not at the explosion origin.
            Particle chunk = createParticle(origin.f_82479_, baseY + 0.3, origin.f_82481_, TYPE_DEBRIS);
            chunk.velX = direction.f_82479_ * speed;
            // The upward speed is boosted by 1.6 plus 0.24 × scale, so chunks always launch upward
            // before gravity 0.055 takes over.
            chunk.velY = Math.abs(direction.f_82480_) * speed * 1.6 + 0.24 * scale;
            chunk.velZ = direction.f_82481_ * speed;
            chunk.size = (0.06f + random.nextFloat() * 0.09f) * scale;
            chunk.maxAge = 34 + random.nextInt(30);
            chunk.drag = 0.985f;
            chunk.gravity = 0.055f;
            chunk.spin = (random.nextFloat() - 0.5f) * 26.0f;
            // Marks the chunk for the smoke trail added in tick until it lands or reaches 70% of
            // its life.
            chunk.trail = true;
            chunk.red = red;
            chunk.green = green;
            chunk.blue = blue;
            addParticle(chunk);
        }
    }

    /**
     * Queues a ground-level dust ring that spreads outward while it emits, tinted by the ground
     * colour.
     */
    private static void spawnDust(Vec3 origin, double baseY, float scale, float strength) {
        Burst dust = new Burst();
        dust.kind = TYPE_DUST;
        dust.x = origin.f_82479_;
        dust.y = origin.f_82480_;
        dust.z = origin.f_82481_;
        dust.baseY = baseY;
        dust.scale = scale;
        // Particles added per tick before tapering; at scale 1 this is 22, and maxAge below is 55
        // ticks.
        dust.count = Math.max(1, (int) ((10.0f + 12.0f * scale) * strength));
        dust.maxAge = (int) (45.0f + 10.0f * scale);
        // The final ring radius; updateDust grows toward it as the burst ages, for example 5.8 at
        // scale 1.
        dust.radius = 5.8f * scale;
        sampleBlockColor(dust, origin.f_82479_, baseY, origin.f_82481_);
        addBurst(dust);
    }

    /**
     * Queues the heavy-explosion burst, whose particles orbit a rising centre instead of moving by
     * velocity.
     */
    private static void spawnEmbers(Vec3 origin, float scale, float strength) {
        Burst embers = new Burst();
        embers.kind = TYPE_EMBER;
        embers.x = origin.f_82479_;
        embers.y = origin.f_82480_;
        embers.z = origin.f_82481_;
        embers.scale = scale;
        // At scale 2.4 this gives 18 particles per tick for 66 ticks before tapering.
        embers.count = Math.max(1, (int) ((4.0f + 6.0f * scale) * strength));
        embers.maxAge = (int) (45.0f + 9.0f * scale);
        // Orbit centre height, rise per tick, vertical drift and angular speed are fixed per
        // burst; updateEmbers then varies them per particle.
        embers.originY = origin.f_82480_ + 0.9 * scale;
        embers.rise = 0.30 * scale;
        embers.riseRate = 0.012 * scale;
        embers.drift = 0.09 * scale;
        embers.speed = 0.042 + random.nextDouble() * 0.018;
        embers.red = 150;
        embers.green = 146;
        embers.blue = 140;
        addBurst(embers);
    }

    /**
     * Queues the light-explosion smoke burst, which releases rising puffs in grey tones around the
     * origin.
     */
    private static void spawnSmoke(Vec3 origin, float scale, float strength) {
        Burst smoke = new Burst();
        smoke.kind = TYPE_SMOKE;
        smoke.x = origin.f_82479_;
        smoke.y = origin.f_82480_;
        smoke.z = origin.f_82481_;
        smoke.baseY = origin.f_82480_;
        smoke.scale = scale;
        // At scale 1 this gives 9 puffs per tick over a 69-tick life.
        smoke.count = Math.max(1, (int) ((4.0f + 5.0f * scale) * strength));
        smoke.maxAge = (int) (55.0f + 14.0f * scale);
        smoke.red = 150;
        smoke.green = 146;
        smoke.blue = 140;
        addBurst(smoke);
    }

    /**
     * Removes from the front, where the oldest bursts sit, until there is room, then appends.
     */
    private static void addBurst(Burst burst) {
        while (bursts.size() >= MAX_BURSTS) {
            bursts.remove(0);
        }
        bursts.add(burst);
    }

    // Tints the burst with the map colour of the block just below the given point; grass counts as dirt.
    private static void sampleBlockColor(Burst dust, double x, double y, double z) {
        // These defaults stay in place whenever sampling gives up: no level, unloaded chunk, empty
        // block, zero map colour or an exception.
        dust.red = 150;
        dust.green = 136;
        dust.blue = 116;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        try {
            BlockPos pos = BlockPos.m_274561_(x, y - 0.5, z);
            // Shifting by 4 gives the chunk that holds pos; returning early avoids reading a block
            // from a chunk that isn't loaded.
            if (minecraft.f_91073_.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return;
            BlockState state = minecraft.f_91073_.m_8055_(pos);
            if (state.m_60795_()) return;
            if (state.m_60713_(Blocks.f_50440_)) state = Blocks.f_50493_.m_49966_();
            int mapColor = state.m_284242_(minecraft.f_91073_, pos).f_283871_;
            // A map colour of zero leaves the default tint.
            if (mapColor == 0) return;
            // Each channel is dimmed to 75% and lifted by a floor, so the red channel 200 becomes
            // 196 and even black becomes 46/44/40.
            dust.red = (int) (((mapColor >> 16) & 0xFF) * 0.75f + 46.0f);
            dust.green = (int) (((mapColor >> 8) & 0xFF) * 0.75f + 44.0f);
            dust.blue = (int) ((mapColor & 0xFF) * 0.75f + 40.0f);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ages each burst and lets it add particles through its kind's update method, tapering the
     * count over the final 40% of its life.
     */
    private static void updateBursts() {
        // Walking from the end lets bursts be removed by index during the loop.
        for (int i = bursts.size() - 1; i >= 0; i--) {
            Burst burst = bursts.get(i);
            burst.age++;
            // A burst emits on ticks where age is 1 through maxAge and is removed on the tick
            // after, so progress reaches exactly 1.0 on its last emitting tick.
            if (burst.age > burst.maxAge) {
                bursts.remove(i);
                continue;
            }
            // A full pool still ages bursts but makes them emit nothing, so they can expire
            // without having spawned anything.
            if (particles.size() >= MAX_PARTICLES) continue;
            float progress = (float) burst.age / burst.maxAge;
            int count = burst.count;
            // Linear taper after 60%: with count 10 at progress 0.8 it emits 5, and at progress
            // 1.0 it still emits 1 because of the floor.
            if (progress > 0.6f) count = Math.max(1, (int) (count * (1.0f - (progress - 0.6f) / 0.4f)));
            // The cap is checked per particle, so a burst can stop partway through its count.
            for (int j = 0; j < count && particles.size() < MAX_PARTICLES; j++) {
                switch (burst.kind) {
                    case TYPE_EMBER -> updateEmbers(burst, progress);
                    case TYPE_DUST -> updateDust(burst, progress);
                    // Any kind other than ember or dust, including smoke, goes through
                    // updateSmoke.
                    default -> updateSmoke(burst, progress);
                }
            }
        }
    }

    /**
     * Adds one dust puff on a ring whose radius grows with the burst's progress, pushed outward
     * along its angle.
     */
    private static void updateDust(Burst burst, float progress) {
        float scale = burst.scale;
        // Fast early growth: at progress 0.5 the factor is about 0.76, so with radius 5.8 the puff
        // lands 2.4 to 4.4 from the centre.
        double radius = burst.radius * Math.pow(progress, 0.4) * (0.55 + random.nextDouble() * 0.45);
        double angle = random.nextDouble() * Math.PI * 2.0;
        Particle particle = spawnFromBurst(
                burst.x + Math.cos(angle) * radius,
                burst.baseY + 0.2 + random.nextDouble() * 0.9 * scale,
                burst.z + Math.sin(angle) * radius,
                TYPE_DUST, burst);
        double speed = (0.05 + random.nextDouble() * 0.09) * scale;
        particle.velX = Math.cos(angle) * speed;
        particle.velZ = Math.sin(angle) * speed;
        particle.velY = (0.004 + random.nextDouble() * 0.012) * scale;
        // A small lift, faded over the puff's life, counters the velocity drag so dust hangs near
        // the ground.
        particle.lift = 0.0006f * scale;
        particle.size = (0.30f + random.nextFloat() * 0.45f) * scale;
        particle.sizeGrowth = (0.006f + random.nextFloat() * 0.008f) * scale;
        particle.maxAge = (int) (45 + random.nextInt(35) + 8.0f * scale);
        particle.drag = 0.94f;
        particle.heat = 0.5f;
        particle.groundY = burst.baseY;
        // Brightness 0 removes the glow term in flameColor and in the thermal heat test, so dust
        // stays the ground tint and shows nothing in thermal mode.
        particle.brightness = 0.0f;
        particle.fadeRate = 0.05f;
        addParticle(particle);
    }

    /**
     * Adds one orbiting puff. Its position is recomputed in updateOrbit from these orbit fields
     * each tick, and velocity and drag are not used.
     */
    private static void updateEmbers(Burst burst, float progress) {
        float scale = burst.scale;
        Particle ember = spawnFromBurst(burst.x, burst.y, burst.z, TYPE_EMBER, burst);
        // The orbiting flag makes tick call updateOrbit instead of updateParticle.
        ember.orbiting = true;
        ember.orbitX = burst.x;
        ember.orbitY = burst.originY;
        ember.orbitZ = burst.z;
        ember.orbitRise = burst.rise;
        ember.orbitRiseRate = burst.riseRate;
        ember.orbitRadius = (0.45 + random.nextDouble() * 0.95) * scale;
        ember.orbitYaw = random.nextDouble() * Math.PI * 2.0;
        ember.orbitPitch = random.nextDouble() * Math.PI * 2.0;
        // Each puff's angular speed varies by ±20% around the burst's shared speed.
        ember.orbitSpeed = burst.speed * (0.8 + random.nextDouble() * 0.4);
        ember.orbitDrift = burst.drift;
        ember.orbitScale = 0.72 + random.nextDouble() * 0.56;
        // The initial wobble velocity is later perturbed and damped in updateOrbit, which gives
        // each puff a slow random drift off its orbit.
        ember.wobbleVelX = (random.nextDouble() - 0.5) * 0.030 * scale;
        ember.wobbleVelY = (random.nextDouble() - 0.5) * 0.022 * scale;
        ember.wobbleVelZ = (random.nextDouble() - 0.5) * 0.030 * scale;
        ember.size = (0.42f + random.nextFloat() * 0.55f) * scale;
        ember.sizeGrowth = (0.013f + random.nextFloat() * 0.016f) * scale;
        ember.maxAge = (int) (80 + random.nextInt(50) + 10.0f * scale);
        ember.heat = 1.0f;
        ember.groundY = burst.y;
        // Puffs added late in the burst start dimmer, down to 20% of the base at progress 1.0.
        ember.brightness = (0.55f + random.nextFloat() * 0.30f) * (1.0f - progress * 0.8f);
        ember.fadeRate = 0.80f;
        addParticle(ember);
    }

    /**
     * Adds one rising smoke puff at a random horizontal offset and height above the burst origin,
     * drifting slowly outward.
     */
    private static void updateSmoke(Burst burst, float progress) {
        float scale = burst.scale;
        Vec3 direction = randomDirection();
        // The horizontal offset is 0.3 to 1.4 × scale; only the horizontal parts of the random
        // direction are used for position and velocity.
        double radius = (0.30 + random.nextDouble() * 1.1) * scale;
        Particle smoke = spawnFromBurst(
                burst.x + direction.f_82479_ * radius,
                burst.y + 0.4 * scale + random.nextDouble() * 1.6 * scale,
                burst.z + direction.f_82481_ * radius,
                TYPE_SMOKE, burst);
        smoke.velX = direction.f_82479_ * 0.014 * scale;
        smoke.velZ = direction.f_82481_ * 0.014 * scale;
        smoke.velY = (0.035 + random.nextDouble() * 0.04) * scale;
        smoke.lift = 0.0011f * scale;
        smoke.size = (0.28f + random.nextFloat() * 0.4f) * scale;
        smoke.sizeGrowth = (0.005f + random.nextFloat() * 0.008f) * scale;
        smoke.maxAge = (int) (70 + random.nextInt(50) + 10.0f * scale);
        smoke.drag = 0.96f;
        smoke.heat = 1.0f;
        smoke.groundY = burst.y;
        // Glow fades linearly with burst progress, so the last puffs are released unlit.
        smoke.brightness = 0.5f * (1.0f - progress);
        smoke.fadeRate = 0.70f;
        addParticle(smoke);
    }

    /**
     * Common setup for burst puffs: a random puff frame, rotation and spin, plus the burst's
     * colour.
     */
    private static Particle spawnFromBurst(double x, double y, double z, int type, Burst burst) {
        Particle particle = createParticle(x, y, z, type);
        particle.frame = random.nextInt(PUFF_TEXTURES.length);
        particle.angle = random.nextFloat() * 360.0f;
        particle.spin = (random.nextFloat() - 0.5f) * 0.7f;
        particle.red = burst.red;
        particle.green = burst.green;
        particle.blue = burst.blue;
        return particle;
    }

    /**
     * Every particle must go through here or set baseSize itself; thermal rendering caps size at
     * 1.8 × baseSize.
     */
    private static void addParticle(Particle particle) {
        particle.baseSize = particle.size;
        particles.add(particle);
    }

    /**
     * Sets prev and current positions equal so the first frame does not blend from the origin, and
     * supplies defaults that callers override.
     */
    private static Particle createParticle(double x, double y, double z, int type) {
        Particle particle = new Particle();
        particle.type = type;
        particle.prevX = x;
        particle.x = x;
        particle.prevY = y;
        particle.y = y;
        particle.prevZ = z;
        particle.z = z;
        // These defaults mean no drag, full brightness and alpha, and the same warm grey that
        // sampleBlockColor falls back to.
        particle.maxAge = 20;
        particle.drag = 1.0f;
        particle.brightness = 1.0f;
        particle.alpha = 1.0f;
        particle.red = 150;
        particle.green = 136;
        particle.blue = 116;
        return particle;
    }

    /**
     * A full scan of the pool, run once per fireball spawn.
     */
    private static int countOfType(int type) {
        int n = 0;
        for (Particle particle : particles) {
            if (particle.type == type) n++;
        }
        return n;
    }

    /**
     * Truncates base × strength and never returns less than 1; for example 3.7 becomes 3 and 0.4
     * becomes 1.
     */
    private static int countForScale(double base, float strength) {
        return Math.max(1, (int) (base * strength));
    }

    /**
     * The vertical component is uniform in [-1, 1] and the ring radius comes from it, which
     * spreads directions evenly over the unit sphere with length 1.
     */
    private static Vec3 randomDirection() {
        double yaw = random.nextDouble() * Math.PI * 2.0;
        double z = random.nextDouble() * 2.0 - 1.0;
        double ring = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(yaw) * ring, z, Math.sin(yaw) * ring);
    }

    // Spreads directions evenly over a sphere using the golden angle, with a little jitter.
    private static Vec3 spherePoint(int i, int count) {
        // With 0 or 1 points the spacing formula would divide by zero, so a random direction is
        // used instead.
        if (count <= 1) return randomDirection();
        double golden = (1.0 + Math.sqrt(5.0)) / 2.0;
        // The vertical component steps evenly from 1 to -1; with count 5, index 2 lies on the
        // equator.
        double z = 1.0 - ((double) i / (count - 1)) * 2.0;
        double ring = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        // Each index turns by 2π × golden radians plus up to ±0.175 radians of jitter.
        double yaw = 2.0 * Math.PI * golden * i + (random.nextDouble() - 0.5) * 0.35;
        Vec3 v = new Vec3(Math.cos(yaw) * ring, z, Math.sin(yaw) * ring);
        // Near-zero vectors, such as the two poles where the ring is 0, fall back to a random
        // direction.
        return v.m_82556_() < 1e-8 ? randomDirection() : v.m_82541_();
    }

    /**
     * Advances the simulation by one tick. Bursts emit first, so their new particles are aged and
     * moved in the same tick.
     */
    public static void tick() {
        windAngle += windSpeed;
        // About once in 600 ticks the wind picks a new turning rate.
        if (random.nextInt(600) == 0) {
            windSpeed = (random.nextDouble() - 0.5) * 0.002;
        }
        windCos = Math.cos(windAngle);
        windSin = Math.sin(windAngle);
        updateBursts();
        List<Particle> trails = null;
        // Backward iteration keeps index removal safe; new trail puffs are held in a separate list
        // so the pool is not modified while it is walked.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
            // Delayed particles stay frozen, neither ageing nor moving, until the delay runs out.
            if (particle.delay > 0) {
                particle.delay--;
                continue;
            }
            particle.age++;
            // A particle is removed on the tick its age passes maxAge.
            if (particle.age > particle.maxAge) {
                particles.remove(i);
                continue;
            }
            // The previous position is saved before moving so that render can blend between the
            // two with partialTick.
            particle.prevX = particle.x;
            particle.prevY = particle.y;
            particle.prevZ = particle.z;
            // Settled debris skips movement but still ages, grows, spins and is drawn until it
            // expires.
            if (particle.orbiting) {
                updateOrbit(particle);
            } else if (!particle.settled) {
                updateParticle(particle);
            }
            particle.size += particle.sizeGrowth;
            // The size floor keeps negative growth from collapsing or flipping a quad.
            if (particle.size < 0.01f) particle.size = 0.01f;
            particle.angle += particle.spin;
            // Trails are added every second tick, only during the first 70% of the source's life
            // and only while the pool is under the cap.
            if (particle.trail && particle.age < particle.maxAge * 0.7f
                    && particle.age % 2 == 0 && particles.size() < MAX_PARTICLES) {
                double ox = (random.nextDouble() - 0.5) * particle.size * 3.0;
                double oy = (random.nextDouble() - 0.5) * particle.size * 3.0;
                double oz = (random.nextDouble() - 0.5) * particle.size * 3.0;
                // Trail puffs are smoke-type, up to 1.5 × size away from the source, and take its
                // colour so debris smoke matches the ground tint.
                Particle ember = createParticle(particle.x + ox, particle.y + oy, particle.z + oz, TYPE_SMOKE);
                ember.frame = random.nextInt(PUFF_TEXTURES.length);
                ember.size = particle.size * (1.6f + random.nextFloat() * 1.6f);
                ember.baseSize = ember.size;
                ember.sizeGrowth = 0.016f;
                ember.maxAge = 18 + random.nextInt(22);
                ember.drag = 0.90f;
                ember.velY = 0.010;
                ember.heat = 0.4f;
                ember.groundY = particle.y;
                ember.angle = random.nextFloat() * 360.0f;
                ember.spin = (random.nextFloat() - 0.5f) * 0.7f;
                ember.brightness = 0.0f;
                ember.fadeRate = 0.10f;
                ember.red = particle.red;
                ember.green = particle.green;
                ember.blue = particle.blue;
                if (trails == null) trails = new ArrayList<>();
                trails.add(ember);
            }
        }
        // Added after the walk, so trail puffs begin moving on the next tick.
        if (trails != null) particles.addAll(trails);
    }

    /**
     * Velocity integration for free particles: gravity, then lift fading with age, drag, and an
     * easing toward the wind for heated particles.
     */
    private static void updateParticle(Particle particle) {
        particle.velY -= particle.gravity;
        if (particle.lift > 0.0f) {
            // remaining runs from 1 at age 0 toward 0 at maxAge, so lift dies out over the life.
            float remaining = 1.0f - particle.age / (particle.maxAge + 1.0f);
            particle.velY += particle.lift * remaining;
        }
        particle.velX *= particle.drag;
        particle.velY *= particle.drag;
        particle.velZ *= particle.drag;
        // Wind strength grows with height above groundY, capped at 14 blocks. At 7 blocks up with
        // heat 1 the target drift is 0.01 × 0.75, and velocity moves 8% toward it each tick.
        if (particle.heat > 0.0f) {
            double height = Mth.m_14008_((particle.y - particle.groundY) / 14.0, 0.0, 1.0);
            double targetDrift = DRIFT_STEP * particle.heat * (0.25 + height);
            particle.velX += (windCos * targetDrift - particle.velX) * 0.08;
            particle.velZ += (windSin * targetDrift - particle.velZ) * 0.08;
        }
        particle.x += particle.velX;
        particle.y += particle.velY;
        particle.z += particle.velZ;
        // Only falling debris is tested, so chunks rising out of the ground on launch do not stick
        // at once.
        if (particle.type == TYPE_DEBRIS && particle.velY < 0.0 && isInsideSolidBlock(particle)) {
            particle.settled = true;
            particle.velZ = 0.0;
            particle.velY = 0.0;
            particle.velX = 0.0;
            // Landing zeroes the velocity and stops the trail; tick then skips this method for the
            // particle.
            particle.trail = false;
        }
    }

    /**
     * Places an orbiting puff from its orbit state instead of from velocity: a spinning circle
     * around a centre that rises, drifts with the wind and wobbles.
     */
    private static void updateOrbit(Particle particle) {
        float remaining = 1.0f - particle.age / (particle.maxAge + 1.0f);
        // Angular speed slows as the puff ages, down to 35% of orbitSpeed at the end of its life.
        particle.orbitPitch += particle.orbitSpeed * (0.35 + 0.65 * remaining);
        particle.orbitRise += particle.orbitRiseRate;
        // The centre's upward drift also fades with remaining life.
        particle.orbitY += particle.orbitDrift * remaining;
        // The centre follows the wind at 1.4 × DRIFT_STEP, regardless of height.
        particle.orbitX += windCos * DRIFT_STEP * 1.4;
        particle.orbitZ += windSin * DRIFT_STEP * 1.4;
        // The wobble is a damped random walk: a small random push, 3% velocity decay, then
        // integration into a position offset.
        particle.wobbleVelX += (random.nextDouble() - 0.5) * 0.006;
        particle.wobbleVelY += (random.nextDouble() - 0.5) * 0.004;
        particle.wobbleVelZ += (random.nextDouble() - 0.5) * 0.006;
        particle.wobbleVelX *= 0.97;
        particle.wobbleVelY *= 0.97;
        particle.wobbleVelZ *= 0.97;
        particle.wobbleX += particle.wobbleVelX;
        particle.wobbleY += particle.wobbleVelY;
        particle.wobbleZ += particle.wobbleVelZ;
        // Over the life the horizontal reach grows by up to 35% and the vertical swing shrinks to
        // 80%.
        double radiusPowerY = 1.0 + (1.0 - remaining) * 0.35;
        double radiusPowerXZ = 0.80 + remaining * 0.20;
        // orbitRise is added to the radius term, so the horizontal distance from the centre grows
        // steadily while orbitPitch swings it back and forth.
        double planar = (particle.orbitRise + particle.orbitRadius * Math.cos(particle.orbitPitch))
                * particle.orbitScale * radiusPowerY;
        particle.x = particle.orbitX + Math.cos(particle.orbitYaw) * planar + particle.wobbleX;
        particle.z = particle.orbitZ + Math.sin(particle.orbitYaw) * planar + particle.wobbleZ;
        particle.y = particle.orbitY + particle.orbitRadius * Math.sin(particle.orbitPitch) * radiusPowerXZ
                + particle.wobbleY;
    }

    /**
     * Returns false when there is no level or the chunk is not loaded, so debris over unloaded
     * terrain never settles.
     */
    private static boolean isInsideSolidBlock(Particle particle) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return false;
        BlockPos pos = BlockPos.m_274561_(particle.x, particle.y, particle.z);
        if (minecraft.f_91073_.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return false;
        return !minecraft.f_91073_.m_8055_(pos).m_60795_();
    }

    /**
     * Draws all particles for one frame. Passes run in a fixed order: puffs, debris, fireballs,
     * flash, then streaks. Additive layers pass through addTypeFn and the rest through
     * normalTypeFn.
     */
    public static void render(PoseStack poseStack, Camera camera, float partialTick, MultiBufferSource buffers,
                               Function<ResourceLocation, RenderType> addTypeFn,
                               Function<ResourceLocation, RenderType> normalTypeFn,
                               boolean thermal) {
        // Returning before the push leaves the pose stack untouched when there is nothing to draw.
        if (particles.isEmpty()) return;
        // Must be set before any pass, because all colour and size rules read the static field
        // rather than a parameter.
        FireEffects.thermalMode = thermal;
        Vec3 camPos = camera.m_90583_();
        poseStack.m_85836_();
        // Shifting by the negated camera position lets vertices be written in world coordinates;
        // the matching pop at the end restores the stack.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        renderPuffs(normalTypeFn, buffers, matrix, normal, camPos, partialTick);
        renderByType(TYPE_DEBRIS, DEBRIS_TEXTURE, normalTypeFn, buffers, matrix, normal, camPos, partialTick);
        renderFireballs(buffers, addTypeFn, normalTypeFn, matrix, normal, camPos, partialTick);
        renderByType(TYPE_FLASH, FIRE_TEXTURE, addTypeFn, buffers, matrix, normal, camPos, partialTick);
        renderStreaks(buffers, addTypeFn, matrix, normal, camPos, partialTick);
        poseStack.m_85849_();
    }

    /**
     * Draws started fireballs in two layers: a normal pass, then an additive pass that is skipped
     * in thermal mode.
     */
    private static void renderFireballs(MultiBufferSource buffers,
                                         Function<ResourceLocation, RenderType> addTypeFn,
                                         Function<ResourceLocation, RenderType> normalTypeFn,
                                         Matrix4f matrix, Matrix3f normal, Vec3 camPos, float partialTick) {
        List<Particle> visible = null;
        for (Particle particle : particles) {
            // Fireballs still waiting out their delay are not drawn.
            if (particle.type != TYPE_FIREBALL || particle.delay > 0) continue;
            if (visible == null) visible = new ArrayList<>();
            visible.add(particle);
        }
        if (visible == null) return;
        // Sorting by texture index groups particles that share a texture, so renderBillboards
        // changes buffers less often.
        visible.sort((a, b) -> Integer.compare(
                BlastSprites.getTextureIndex(a.colorSeed, frameIndex(a, partialTick)),
                BlastSprites.getTextureIndex(b.colorSeed, frameIndex(b, partialTick))));
        renderBillboards(visible, buffers, normalTypeFn, matrix, normal, camPos, partialTick, false);
        if (!thermalMode) {
            renderBillboards(visible, buffers, addTypeFn, matrix, normal, camPos, partialTick, true);
        }
    }

    /**
     * Animation progress runs from 0 at birth to 1 at fadeStart. For example, age 31 with
     * fadeStart 62 gives 0.5; past fadeStart the value exceeds 1.
     */
    private static int frameIndex(Particle particle, float partialTick) {
        return BlastSprites.getEasedFrame(particle.colorSeed,
                (particle.age + partialTick) / Math.max(1, particle.fadeStart));
    }

    /**
     * Draws sprite-sheet billboards, opening a new buffer only when the texture changes from the
     * previous particle.
     */
    private static void renderBillboards(List<Particle> list, MultiBufferSource buffers,
                                          Function<ResourceLocation, RenderType> typeFn,
                                          Matrix4f matrix, Matrix3f normal, Vec3 camPos, float partialTick,
                                          boolean additive) {
        ResourceLocation texture = null;
        VertexConsumer consumer = null;
        for (Particle particle : list) {
            int frame = frameIndex(particle, partialTick);
            // In the additive pass, frames that the sprite helper marks invisible are skipped
            // before any colour work.
            if (additive && !BlastSprites.isFrameVisible(particle.colorSeed, frame)) continue;
            int[] color = particleColor(particle, partialTick);
            // Alpha of 2 or less is treated as invisible and emits nothing.
            if (color[3] <= 2) continue;
            ResourceLocation required = BlastSprites.getTexture(particle.colorSeed, frame, additive);
            if (consumer == null || !required.equals(texture)) {
                texture = required;
                consumer = buffers.m_6299_(typeFn.apply(required));
            }
            // The sheet is an 8 × 8 grid of 0.125-wide cells: cell 10 gives u 0.25 to 0.375 and v
            // 0.125 to 0.25.
            int cell = BlastSprites.getFrameInRow(particle.colorSeed, frame);
            float u0 = (cell % 8) * 0.125f;
            float v0 = (cell / 8) * 0.125f;
            float u1 = u0 + 0.125f;
            float v1 = v0 + 0.125f;
            double cx = Mth.m_14139_(partialTick, particle.prevX, particle.x);
            double cy = Mth.m_14139_(partialTick, particle.prevY, particle.y);
            double cz = Mth.m_14139_(partialTick, particle.prevZ, particle.z);
            float size = particle.size;
            // Thermal mode caps growth at 1.8 × the spawn size. Unlike the other passes, the size
            // here is not blended with partialTick.
            if (thermalMode) size = Math.min(size, particle.baseSize * 1.8f);
            // Mirrored particles swap the u edges to flip the sprite sideways; v is passed as v1
            // then v0 for every particle.
            float uLeft = particle.mirrored ? u1 : u0;
            float uRight = particle.mirrored ? u0 : u1;
            emitBillboard(consumer, matrix, normal, camPos, cx, cy, cz, size, particle.alpha, 0.0f,
                    color, uLeft, v1, uRight, v0);
        }
    }

    /**
     * The fireball tint. Normal mode keeps white and fades alpha from fadeStart to maxAge; thermal
     * mode is solid green and fades over the last 15% of life.
     */
    private static int[] particleColor(Particle particle, float partialTick) {
        float age = particle.age + partialTick;
        if (thermalMode) {
            // With maxAge 100 and age 92.5, the fade starts at 85 and alpha is 255 × 0.5, so 127.
            float end = particle.maxAge * 0.85f;
            int alpha = age > end ? (int) (255.0f * (1.0f - (age - end) / (particle.maxAge - end))) : 255;
            return new int[] {0, 255, 0, Mth.m_14045_(alpha, 0, 255)};
        }
        // Up to fadeStart the sprite shows at full strength and only the texture changes.
        if (age <= particle.fadeStart) return new int[] {255, 255, 255, 255};
        int span = Math.max(1, particle.maxAge - particle.fadeStart);
        float progress = (age - particle.fadeStart) / span;
        return new int[] {255, 255, 255, Mth.m_14045_((int) (255.0f * (1.0f - progress)), 0, 255)};
    }

    /**
     * Draws sparks as glowing strips stretched along their velocity, all in one additive buffer
     * with the ember texture.
     */
    private static void renderStreaks(MultiBufferSource buffers,
                                       Function<ResourceLocation, RenderType> addTypeFn,
                                       Matrix4f matrix, Matrix3f normal, Vec3 camPos, float partialTick) {
        VertexConsumer consumer = null;
        for (Particle particle : particles) {
            if (particle.type != TYPE_STREAK || particle.delay > 0) continue;
            // Dividing by maxAge + 1 keeps progress below 1 even at the final age.
            float progress = (particle.age + partialTick) / (particle.maxAge + 1.0f);
            if (progress >= 1.0f) continue;
            int[] color = streakColor(particle, progress);
            if (color[3] <= 2) continue;
            if (consumer == null) consumer = buffers.m_6299_(addTypeFn.apply(EMBER_TEXTURE));
            double cx = Mth.m_14139_(partialTick, particle.prevX, particle.x);
            double cy = Mth.m_14139_(partialTick, particle.prevY, particle.y);
            double cz = Mth.m_14139_(partialTick, particle.prevZ, particle.z);
            Vec3 velocity = new Vec3(particle.velX, particle.velY, particle.velZ);
            double speed = velocity.m_82553_();
            // A spark that has nearly stopped has no usable direction, so it is drawn as a square
            // billboard instead.
            if (speed < 1e-4) {
                emitBillboard(consumer, matrix, normal, camPos, cx, cy, cz, particle.size, 1.0f,
                        0.0f, color, 0.0f, 0.0f, 1.0f, 1.0f);
                continue;
            }
            // The strip grows with speed up to 2.6, plus the spark's size; speed 0.5 gives 1.5 +
            // size, centred on the spark.
            double length = Math.min(speed * 3.0, 2.6) + particle.size;
            Vec3 tangent = velocity.m_82490_(1.0 / speed);
            Vec3 center = new Vec3(cx, cy, cz);
            emitSegment(consumer, matrix, normal, camPos,
                    center.m_82546_(tangent.m_82490_(length * 0.5)),
                    center.m_82549_(tangent.m_82490_(length * 0.5)),
                    particle.size, color);
        }
    }

    /**
     * Normal mode shifts from pale yellow toward orange-red as glow fades, and alpha falls with
     * the square of remaining life. With brightness 0.9 at progress 0.5, glow is 0.54, green 185,
     * blue 68 and alpha 53.
     */
    private static int[] streakColor(Particle particle, float progress) {
        if (thermalMode) {
            // Thermal sparks are full green until 95% of their life, then vanish at once.
            return new int[] {0, 255, 0, progress >= 0.95f ? 0 : 255};
        }
        float remaining = 1.0f - progress;
        float glow = Mth.m_14036_(particle.brightness * remaining * 1.2f, 0.0f, 1.0f);
        int red = 255;
        int green = (int) (110.0f + 140.0f * glow);
        int blue = (int) (25.0f + 150.0f * glow * glow);
        int alpha = Mth.m_14045_((int) (215.0f * remaining * remaining), 0, 255);
        return new int[] {red, green, blue, alpha};
    }

    /**
     * Draws every started particle of one type with a single texture and render type; render uses
     * it for debris and the flash.
     */
    private static void renderByType(int type, ResourceLocation texture,
                                     Function<ResourceLocation, RenderType> typeFn,
                                     MultiBufferSource buffers,
                                     Matrix4f matrix, Matrix3f normal, Vec3 camPos, float partialTick) {
        VertexConsumer consumer = null;
        for (Particle particle : particles) {
            if (particle.type != type || particle.delay > 0) continue;
            float progress = (particle.age + partialTick) / (particle.maxAge + 1.0f);
            if (progress >= 1.0f) continue;
            int[] color = fireColor(particle, progress);
            if (color[3] <= 2) continue;
            if (consumer == null) consumer = buffers.m_6299_(typeFn.apply(texture));
            double cx = Mth.m_14139_(partialTick, particle.prevX, particle.x);
            double cy = Mth.m_14139_(partialTick, particle.prevY, particle.y);
            double cz = Mth.m_14139_(partialTick, particle.prevZ, particle.z);
            // Size is extrapolated by growth × partialTick, which keeps growing quads smooth
            // between ticks.
            float size = particle.size + particle.sizeGrowth * partialTick;
            if (thermalMode) size = Math.min(size, particle.baseSize * 1.8f);
            emitBillboard(consumer, matrix, normal, camPos, cx, cy, cz, size, 1.0f,
                    particle.angle + particle.spin * partialTick, color, 0.0f, 0.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Picks the colour rule for renderByType: thermal overrides all, flash and debris have their
     * own fades, and other types use flameColor.
     */
    private static int[] fireColor(Particle particle, float progress) {
        if (thermalMode) return thermalColor(particle, progress);
        switch (particle.type) {
            // The flash is near-white, and alpha falls with the square of remaining life: half-way
            // through it is 63.
            case TYPE_FLASH -> {
                return new int[] {255, 250, 235,
                    Mth.m_14045_((int) (255.0f * (1.0f - progress) * (1.0f - progress)), 0, 255)};
            }
            case TYPE_DEBRIS -> {
                // Debris is the ground tint darkened to 52%, fading linearly over the last 20% of
                // its life.
                int alpha = progress > 0.8f ? (int) (255.0f * (1.0f - progress) / 0.2f) : 255;
                return new int[] {
                    (int) (particle.red * 0.52f),
                    (int) (particle.green * 0.52f),
                    (int) (particle.blue * 0.52f),
                    Mth.m_14045_(alpha, 0, 255)
                };
            }
            default -> {
                return flameColor(particle, progress);
            }
        }
    }

    /**
     * Tints a puff from its base colour. Early on it is darkened by heat and warmed by glow, and
     * alpha rises over the first 8% of life, then falls to zero.
     */
    private static int[] flameColor(Particle particle, float progress) {
        // The heat term reaches zero by half-life, and glow by about 42% of life, so older puffs
        // show their plain base colour.
        float heat = particle.fadeRate * Mth.m_14036_(1.0f - progress * 2.0f, 0.0f, 1.0f);
        float glow = Mth.m_14036_(particle.brightness * (1.0f - progress * 2.4f), 0.0f, 1.0f);
        float scorch = 1.0f - 0.72f * heat;
        int red = Mth.m_14045_((int) (particle.red * scorch + 96.0f * glow), 0, 255);
        int green = Mth.m_14045_((int) (particle.green * scorch + 34.0f * glow), 0, 255);
        int blue = Mth.m_14045_((int) (particle.blue * scorch), 0, 255);
        // Peak alpha is 34% of 255, so 86, at progress 0.08; at progress 0.04 it is 43.
        float textureAlpha = progress < 0.08f ? progress / 0.08f : 1.0f - (progress - 0.08f) / 0.92f;
        int alpha = (int) (255.0f * 0.34f * Mth.m_14036_(textureAlpha, 0.0f, 1.0f));
        return new int[] {red, green, blue, Mth.m_14045_(alpha, 0, 255)};
    }

    /**
     * Draws ember, dust and smoke puffs one frame at a time, so each puff texture gets a single
     * buffer. This scans the pool once per frame index.
     */
    private static void renderPuffs(Function<ResourceLocation, RenderType> typeFn,
                                    MultiBufferSource buffers,
                                    Matrix4f matrix, Matrix3f normal, Vec3 camPos, float partialTick) {
        int limit = thermalMode ? PUFF_COUNT : PUFF_TEXTURES.length;
        for (int frame = 0; frame < limit; frame++) {
            VertexConsumer consumer = null;
            for (Particle particle : particles) {
                // The frame test runs first. Particles of other types keep frame 0 and are
                // rejected by the type check below.
                if (particle.frame != frame || particle.delay > 0) continue;
                if (particle.type != TYPE_EMBER && particle.type != TYPE_DUST
                        && particle.type != TYPE_SMOKE) continue;
                float progress = (particle.age + partialTick) / (particle.maxAge + 1.0f);
                if (progress >= 1.0f) continue;
                int[] color = thermalMode ? thermalColor(particle, progress) : flameColor(particle, progress);
                // Puffs use a lower alpha cut-off than the other passes, so alpha 2 still draws
                // here.
                if (color[3] <= 1) continue;
                if (consumer == null) consumer = buffers.m_6299_(typeFn.apply(PUFF_TEXTURES[frame]));
                double cx = Mth.m_14139_(partialTick, particle.prevX, particle.x);
                double cy = Mth.m_14139_(partialTick, particle.prevY, particle.y);
                double cz = Mth.m_14139_(partialTick, particle.prevZ, particle.z);
                float size = particle.size + particle.sizeGrowth * partialTick;
                if (thermalMode) size = Math.min(size, particle.baseSize * 1.8f);
                emitBillboard(consumer, matrix, normal, camPos, cx, cy, cz, size, 1.0f,
                        particle.angle + particle.spin * partialTick, color, 0.0f, 0.0f, 1.0f, 1.0f);
            }
        }
    }

    /**
     * The thermal palette is green only. Flash and streaks are full bright and debris is dimmer;
     * other types glow only while hot and fade out early.
     */
    private static int[] thermalColor(Particle particle, float progress) {
        float baseBrightness;
        float alphaCap;
        switch (particle.type) {
            case TYPE_FLASH, TYPE_STREAK -> {
                baseBrightness = 1.0f;
                alphaCap = 1.0f;
            }
            case TYPE_DEBRIS -> {
                baseBrightness = 0.62f;
                alphaCap = 0.55f;
            }
            default -> {
                // Heat falls with progress; with brightness 0.5 at progress 0.1 it is 0.39, giving
                // a green of 43 that stays opaque until local progress passes 0.6.
                float heat = particle.brightness * (1.0f - progress * 2.2f);
                if (heat < 0.12f) return TRANSPARENT_COLOR;
                baseBrightness = Mth.m_14036_(0.07f + heat * 0.26f, 0.06f, 0.30f);
                alphaCap = 0.30f;
            }
        }
        // alphaCap is the fraction of life after which a type goes transparent, so debris
        // disappears at 55% and puffs at 30%.
        if (progress >= alphaCap) return TRANSPARENT_COLOR;
        float local = progress / alphaCap;
        // Alpha falls linearly over the last 40% of the visible span.
        int alpha = local > 0.6f ? (int) (255.0f * (1.0f - (local - 0.6f) / 0.4f)) : 255;
        return new int[] {0, Mth.m_14045_((int) (255.0f * baseBrightness), 0, 255), 0, Mth.m_14045_(alpha, 0, 255)};
    }

    /**
     * Writes the four corners as d, c, b, a. Corner a maps to (u0, v0), b to (u0, v1), c to (u1,
     * v1) and d to (u1, v0).
     */
    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                  Vec3 a, Vec3 b, Vec3 c, Vec3 d, int[] color,
                                  float u0, float v0, float u1, float v1) {
        emitVertex(consumer, matrix, normal, d, u1, v0, color);
        emitVertex(consumer, matrix, normal, c, u1, v1, color);
        emitVertex(consumer, matrix, normal, b, u0, v1, color);
        emitVertex(consumer, matrix, normal, a, u0, v0, color);
    }

    /**
     * Draws a strip from start to end with half-width width, turned so its flat side faces the
     * camera at the midpoint.
     */
    private static void emitSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 camPos,
                                     Vec3 start, Vec3 end, float width, int[] color) {
        Vec3 direction = end.m_82546_(start);
        // Zero-length segments, a camera at the midpoint, and segments pointing straight at the
        // camera are all skipped, since each would give a zero offset.
        if (direction.m_82556_() < 1e-8) return;
        Vec3 toCamera = camPos.m_82546_(start.m_82549_(end).m_82490_(0.5));
        if (toCamera.m_82556_() < 1e-6) return;
        Vec3 sided = direction.m_82537_(toCamera);
        if (sided.m_82556_() < 1e-8) return;
        // The corners sit width either side of the line, so the strip is 2 × width wide.
        Vec3 offset = sided.m_82541_().m_82490_(width);
        emitQuad(consumer, matrix, normal,
                start.m_82546_(offset), end.m_82546_(offset),
                end.m_82549_(offset), start.m_82549_(offset),
                color, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Builds a square facing the camera around the centre, rotated by angleDegrees. Its
     * half-extents are halfSize × stretch along one axis and halfSize along the other.
     */
    private static void emitBillboard(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 camPos,
                                       double cx, double cy, double cz, float halfSize, float stretch,
                                       float angleDegrees, int[] color,
                                       float u0, float v0, float u1, float v1) {
        Vec3 center = new Vec3(cx, cy, cz);
        Vec3 towardCamera = camPos.m_82546_(center);
        // A camera sitting on the particle gives no facing direction, so nothing is drawn.
        if (towardCamera.m_82556_() < 1e-6) return;
        Vec3 nz = towardCamera.m_82541_();
        Vec3 nx = nz.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // When the camera looks straight up or down at the particle, the side axis falls back to a
        // fixed horizontal direction.
        if (nx.m_82556_() < 1e-6) nx = new Vec3(1.0, 0.0, 0.0);
        nx = nx.m_82541_();
        Vec3 ny = nz.m_82537_(nx).m_82541_();
        double angle = Math.toRadians(angleDegrees);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // Both edge directions are turned by the same angle; with angle 0 the quad is axis-aligned
        // to the camera's side and up axes.
        Vec3 uDir = nx.m_82490_(c).m_82549_(ny.m_82490_(s)).m_82490_(halfSize * stretch);
        Vec3 vDir = nx.m_82490_(-s).m_82549_(ny.m_82490_(c)).m_82490_(halfSize);
        emitQuad(consumer, matrix, normal,
                center.m_82546_(uDir).m_82546_(vDir),
                center.m_82546_(uDir).m_82549_(vDir),
                center.m_82549_(uDir).m_82549_(vDir),
                center.m_82549_(uDir).m_82546_(vDir),
                color, u0, v0, u1, v1);
    }

    /**
     * Every vertex gets the same upward normal and the same fixed overlay and light values, so the
     * effects ignore scene lighting.
     */
    private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                    Vec3 position, float u, float v, int[] color) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(color[0], color[1], color[2], color[3])
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    /**
     * Mutable per-particle state, written by the spawn and burst methods and by tick, and read by
     * render. Fields that a type does not use stay zero.
     */
    static final class Particle {
        int type;
        double x;
        double y;
        double z;
        double prevX;
        double prevY;
        double prevZ;
        double velX;
        double velY;
        double velZ;
        float size;
        float baseSize;
        float sizeGrowth;
        float angle;
        float spin;
        int age;
        int maxAge;
        float drag;
        float gravity;
        float brightness;
        float fadeRate;
        /**
         * Set once debris lands; tick then stops moving the particle but keeps ageing it.
         */
        boolean settled;
        float heat;
        /**
         * Ticks left before the particle starts ageing and may be drawn.
         */
        int delay;
        boolean trail;
        float lift;
        /**
         * Index into the puff textures, used only by the puff pass.
         */
        int frame;
        int red;
        int green;
        int blue;
        int colorSeed;
        /**
         * The age at which fireball frame animation ends and the alpha fade begins.
         */
        int fadeStart;
        float alpha;
        boolean mirrored;
        double groundY;
        boolean orbiting;
        double orbitX;
        double orbitY;
        double orbitZ;
        double orbitRise;
        double orbitRiseRate;
        double orbitRadius;
        double orbitYaw;
        double orbitPitch;
        double orbitSpeed;
        double orbitDrift;
        double wobbleX;
        double wobbleY;
        double wobbleZ;
        double wobbleVelX;
        double wobbleVelY;
        double wobbleVelZ;
        double orbitScale;
    }

    /**
     * Queued emitter state. The kind picks which update method runs, and the position, scale and
     * colour are copied into each particle it adds.
     */
    static final class Burst {
        int kind;
        double x;
        double y;
        double z;
        double baseY;
        float scale;
        int age;
        int maxAge;
        int count;
        float brightness;
        float fadeRate;
        int red;
        int green;
        int blue;
        float radius;
        double originY;
        double rise;
        double riseRate;
        double drift;
        double speed;
    }
}
