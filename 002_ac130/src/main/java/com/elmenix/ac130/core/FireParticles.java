package com.elmenix.ac130.core;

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

import org.joml.Matrix4f;

/**
 * Client-side explosion effect simulation and rendering.
 *
 * <p>Each blast is built from several particle layers:
 * <ul>
 *     <li><b>Core</b> – a short bright flash at the blast center.</li>
 *     <li><b>Smoke blast</b> – animated spritesheet billboards from
 *         {@link BlastTextures}.</li>
 *     <li><b>Flying debris</b> – ballistic, block-tinted chunks that trail
 *         faint smoke and fade out with transparency.</li>
 *     <li><b>Fire sparks</b> – embers drawn as velocity-stretched ribbons so
 *         each has a direction.</li>
 * </ul>
 * Secondary burst emitters run alongside and keep spawning puff-textured
 * particles for a while: whirlwind wisps, plus an orbiting ember plume for
 * large blasts or a dust cloud for smaller ones (kinds 7, 5, 8).
 * </p>
 */
public final class FireParticles {
    private static final String MOD_ID = "ac130";
    private static final ResourceLocation FIRE_TEXTURE = ResourceLocation
            .fromNamespaceAndPath(MOD_ID, "textures/entity/fx/fire.png");
    private static final ResourceLocation[] PUFF_TEXTURES = new ResourceLocation[8];
    static {
        for (int i = 0; i < PUFF_TEXTURES.length; i++) {
            PUFF_TEXTURES[i] = ResourceLocation
                    .fromNamespaceAndPath(MOD_ID, "textures/entity/fx/puff/puff_" + (i + 1) + ".png");
        }
    }
    private static final ResourceLocation EMBER_TEXTURE = ResourceLocation
            .fromNamespaceAndPath(MOD_ID, "textures/entity/fx/ember.png");
    private static final ResourceLocation DEBRIS_TEXTURE = ResourceLocation
            .fromNamespaceAndPath(MOD_ID, "textures/entity/fx/debris.png");

    private static final Random random = new Random();

    /**
     * Debug colouring: particles are drawn in flat green shades so their spread and
     * lifetime read clearly. Set on every render call.
     */
    private static boolean debugView = false;

    private static final List<Particle> particles = new ArrayList<>();
    /**
     * Hard ceiling on live particles. Burst emitters and debris trails check it with ">=" before
     * every add. spawn() checks it once, with ">", before a whole blast.
     */
    private static final int MAX_PARTICLES = 6000;
    /**
     * This limit is checked before a blast adds its billboards, so the live count can reach up to
     * 48 (44 plus one blast of up to five).
     */
    private static final int MAX_SMOKE = 44;

    // Particle kinds. These are tags, not indices into a texture array.
    private static final int TYPE_FLASH = 0;   // core flash quad
    private static final int TYPE_SMOKE = 1;   // smoke-blast billboard
    private static final int TYPE_SPARK = 3;   // falling ember ribbon
    private static final int TYPE_FIRE = 4;    // flying debris chunk
    private static final int TYPE_EMBER = 5;   // secondary orbiting ember
    private static final int TYPE_WISP = 7;    // whirlwind wisp
    private static final int TYPE_DUST = 8;    // dust puff, also used for debris trails

    private static final float BASE_SCALE = 0.34F;
    // Blast scale from which the ember plume replaces the dust cloud.
    private static final float LARGE_SCALE = 2.4F;

    // Global wind direction. Slowly rotating so all clouds share one coherent
    // flow; each particle is pulled toward the wind by its own windStrength.
    private static double windAngle = Math.random() * Math.PI * 2.0;
    private static double windDrift = (Math.random() - 0.5) * 0.002;
    // Buffered wind direction unit vector — one cos/sin per tick in tick(), not one
    // per particle (read by updatePhysics for every particle's wind pull).
    private static double windCos = Math.cos(windAngle);
    private static double windSin = Math.sin(windAngle);

    // Base wind strength.
    private static final double WIND_STEP = 0.01;

    // Secondary burst emitters (whirlwind wisps, upward embers, side dust).
    private static final List<Burst> bursts = new ArrayList<>();
    private static final int MAX_BURSTS = 24;
    private static final int BURST_LAYERS = 3;

    private FireParticles() {
    }

    /** A secondary burst emitter; also used to carry a sampled ground colour. */
    static final class Burst {
        int kind;        // TYPE_WISP, TYPE_EMBER (5), TYPE_DUST (8)
        double x, y, z;
        double baseY;
        float strength;
        int age;
        int maxAge;
        int count;       // particles emitted per tick
        float alpha;
        float fadeRate;
        int red, green, blue;   // tint handed to the emitted particles
        // Wisp field
        float spreadRadius;     // max spawn radius in blocks
        // Orbiting ember fields
        double topY;       // initial orbit centre height
        double riseSpeed;  // initial orbit base radius
        double riseAccel;  // orbit base radius growth per tick
        double driftRate;  // orbit centre rise per tick
        double puffSpeed;  // orbit angular speed
    }

    /** Drops all particles and bursts. */
    public static void clear() {
        particles.clear();
        bursts.clear();
    }

    public static int countParticles() {
        return particles.size();
    }

    /**
     * Spawns a new layered blast at {@code pos}: a hot core, smoke-blast billboards,
     * fire-coloured sparks, flying debris and secondary burst emitters. Larger
     * {@code power} values grow every layer's particle budget and size.
     *
     * @param power  blast scale
     * @param spread ground height the debris and wisps start from and the ground
     *               colour is sampled at
     */
    public static void spawn(Vec3 pos, float power, double spread) {
        // Cap total live particles so a heavy barrage can't blow out the frame rate.
        if (particles.size() > MAX_PARTICLES) return;
        // Powers below 0.3 are raised to 0.3, so even a tiny blast gets nonzero counts, sizes and
        // delay bounds. For example, power 0.1 is drawn at scale 0.3.
        float scale = Math.max(0.3F, power);
        // Particle-count multiplier; the total particle cap limits the counts.
        final float countMul = 1.0F;
        final boolean large = scale >= LARGE_SCALE;

        spawnCore(pos, scale);
        spawnSmoke(pos, scale);
        spawnSparks(pos, scale, countMul);
        spawnDebris(pos, spread, scale, countMul);
        spawnWispBurst(pos, spread, scale, countMul);
        if (large) {
            spawnEmberBurst(pos, scale, countMul);
        } else {
            spawnDustBurst(pos, scale, countMul);
        }
    }

    // ── Spawning ────────────────────────────────────────────────────────────────

    private static void spawnCore(Vec3 pos, float scale) {
        Particle core = createParticle(pos.x, pos.y + 0.35 * scale, pos.z, TYPE_FLASH);
        core.size = 0.50F * scale;
        core.sizeRate = 1.10F * scale;
        core.maxAge = 3;
        core.alpha = 1.0F;
        addParticle(core);
    }

    /**
     * Smoke-blast layer rendered with {@link BlastTextures}. One central quad plus a
     * few helper quads that start after a short delay and drift outward; all of them
     * play the blast's spritesheet (see {@link #renderSmokeBatch}).
     */
    private static void spawnSmoke(Vec3 pos, float scale) {
        // Counts by scanning the whole particle list. This is linear in the particle count and
        // runs once per spawn.
        if (countKind(TYPE_SMOKE) >= MAX_SMOKE) return;
        // One spritesheet variant shared by every billboard of this blast.
        int variant = BlastTextures.randomVariant(random);
        // A center quad plus two or four helper billboards.
        int helpers = scale <= 2.0F ? 2 : 4;
        float centerSize = 3.3F * scale;
        for (int i = 0; i <= helpers; i++) {
            boolean center = i == 0;
            // The center sits directly above the blast point; the helpers are
            // placed in random directions, (0.45..1.0) x scale out from it.
            Vec3 dir = center ? Vec3.ZERO : randomDirection();
            // Helper offset in blocks. At scale 2 it is 0.9..2.0 blocks, and only half of the
            // vertical part of the direction is applied.
            double dist = center ? 0.0 : (0.45 + random.nextDouble() * 0.55) * scale;
            Particle puff = createParticle(pos.x + dir.x * dist, pos.y + 0.35 * scale + (center ? 0.0 : dir.y * dist * 0.5),
                    pos.z + dir.z * dist, TYPE_SMOKE);
            puff.variant = variant;
            // Horizontal stretch and size come from the variant.
            puff.stretch = BlastTextures.getBlastScale(variant);
            // Helpers start at half the center size before the variant adjustment.
            puff.size = BlastTextures.normalizeProgress(variant, centerSize * (center ? 1.0F : 0.5F));
            // Helpers wait before they start ageing, moving or drawing. At scale 1 the bound is
            // nextInt(6), so the delay is 2..7 ticks. Delayed ticks are not counted in age.
            puff.delay = center ? 0 : 2 + random.nextInt((int) (3 + 3 * scale));
            // Only a gentle horizontal drift so the helpers fan out slightly.
            puff.velX = dir.x * 0.012 * scale;
            puff.velZ = dir.z * 0.012 * scale;
            puff.drag = 0.95F;
            puff.windStrength = 0.3F;
            puff.baseY = pos.y;
            puff.buoyancy = 0.005F * scale;
            puff.mirrored = random.nextBoolean();
            // Fully opaque until fadeStart, then fades out over the remaining ticks.
            puff.fadeStart = (int) (46 + 16 * scale) + random.nextInt(10);
            puff.maxAge = puff.fadeStart + (int) (16 + 6 * scale);
            addParticle(puff);
        }
    }

    /**
     * Falling ember ribbons — a directional throw so each spark reads as its own
     * little streak rather than a fizz. Every spark gets its own throw axis; most are
     * slow embers that fall back, with a minority racing past as flying sparks.
     */
    private static void spawnSparks(Vec3 pos, float scale, float k) {
        // At scale 1 this gives 36 sparks. A count of 1 falls back to a random direction in
        // spherePoint.
        int count = scaledCount(16 + 20 * scale, k);
        // Distribute sparks evenly around the sphere so the burst is round rather than
        // lopsided, with slight jitter so the ring doesn't read as a rigid crown.
        for (int i = 0; i < count; i++) {
            Vec3 dir = spherePoint(i, count);
            // About 22% of sparks are fast "flying" ones. They get both the higher speed and the
            // longer life below.
            boolean flying = random.nextFloat() < 0.22F;
            double speed = (flying ? 0.9 + random.nextDouble() * 1.1 : 0.35 + random.nextDouble() * 0.6)
                    * scale;
            Particle spark = createParticle(pos.x, pos.y + 0.3 * scale, pos.z, TYPE_SPARK);
            spark.velX = dir.x * speed;
            // abs(dir.y) makes every spark start upward, even those on the lower half of the
            // sphere, plus a lift of 0.10 per unit of scale.
            spark.velY = Math.abs(dir.y) * speed * 0.85 + 0.10 * scale;
            spark.velZ = dir.z * speed;
            spark.size = (0.035F + random.nextFloat() * 0.045F) * (0.6F + 0.12F * scale);
            // Flying sparks live 20..59 ticks; the others live 20..41.
            spark.maxAge = 20 + random.nextInt(flying ? 40 : 22);
            spark.drag = 0.945F;
            spark.gravity = 0.03F;
            spark.alpha = 0.8F + random.nextFloat() * 0.2F;
            addParticle(spark);
        }
    }

    /**
     * Flying debris chunks — block-tinted flecks thrown out from the blast on
     * high, arcing ballistic paths (strong outward throw, weak gravity so they fly far
     * before falling). They take the colour of the block below the blast point;
     * otherwise a generic warm rubble palette.
     */
    private static void spawnDebris(Vec3 pos, double spread, float scale, float k) {
        // At scale 1 this gives 7 chunks.
        int count = scaledCount(3 + 4 * scale, k);
        // This Burst is never added to the list. It only carries the sampled tint back from
        // sampleBlockColor.
        Burst colorSample = new Burst();
        sampleBlockColor(colorSample, pos.x, spread, pos.z);
        int baseRed = colorSample.red;
        int baseGreen = colorSample.green;
        int baseBlue = colorSample.blue;
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.25 + random.nextDouble() * 0.55) * scale;
            // Chunks start just above the ground height passed as spread, not at the blast point's
            // own Y.
            Particle chunk = createParticle(pos.x, spread + 0.30, pos.z, TYPE_FIRE);
            // Strong outward throw + initial upward kick so chunks arc high before falling.
            chunk.velX = dir.x * speed;
            // The vertical kick is always upward. At scale 1 and a straight-up direction with top
            // speed, it is 0.8 * 1.6 + 0.24 = 1.52 blocks per tick.
            chunk.velY = Math.abs(dir.y) * speed * 1.6 + 0.24 * scale;
            chunk.velZ = dir.z * speed;
            chunk.size = (0.06F + random.nextFloat() * 0.09F) * scale;
            chunk.maxAge = 34 + random.nextInt(30);
            // Light drag + gravity so they fly far before landing; no wind pull so
            // they stay ballistic.
            chunk.drag = 0.985F;
            chunk.gravity = 0.055F;
            // The spin is degrees per tick in -13..13, much faster than the puffs' -0.35..0.35.
            chunk.spin = (random.nextFloat() - 0.5F) * 26.0F;
            // updatePhysics clears this flag when the chunk lodges in a block, which ends its
            // smoke trail.
            chunk.trailing = true;
            chunk.red = baseRed;
            chunk.green = baseGreen;
            chunk.blue = baseBlue;
            addParticle(chunk);
        }
    }

    /**
     * Whirlwind wisp burst — an emitter that keeps spawning {@link #TYPE_WISP}
     * puffs around the blast point for a while, spreading further out as it ages.
     * The puffs are tinted by the ground block.
     */
    private static void spawnWispBurst(Vec3 pos, double spread, float scale, float k) {
        Burst b = new Burst();
        b.kind = TYPE_WISP;
        b.x = pos.x;
        b.y = pos.y;
        b.z = pos.z;
        b.baseY = spread;
        b.strength = scale;
        // Puffs per tick before the late taper in updateBursts. At scale 1 that is 22 per tick
        // over 55 ticks.
        b.count = Math.max(1, (int) ((10 + 12 * scale) * k));
        b.maxAge = (int) (45 + 10 * scale);
        // Reached only as the burst ages; emitWisp scales it by ratio^0.4.
        b.spreadRadius = 5.8F * scale;
        sampleBlockColor(b, pos.x, spread, pos.z);
        addBurst(b);
    }

    /**
     * Upward ember spiral — a dense swarm of orbiting, wandering puffs. Only large
     * explosions use this.
     */
    private static void spawnEmberBurst(Vec3 pos, float scale, float k) {
        Burst b = new Burst();
        b.kind = TYPE_EMBER;
        b.x = pos.x;
        b.y = pos.y;
        b.z = pos.z;
        b.strength = scale;
        b.count = Math.max(1, (int) ((4 + 6 * scale) * k));
        b.maxAge = (int) (45 + 9 * scale);
        // Each ember's orbit centre starts this far above the blast, then rises by driftRate per
        // tick, scaled by remaining life.
        b.topY = pos.y + 0.9 * scale;
        b.riseSpeed = 0.30 * scale;
        b.riseAccel = 0.012 * scale;
        b.driftRate = 0.09 * scale;
        // Orbit speed in radians per tick, 0.042..0.060. It is shared by the whole burst, and each
        // ember varies it by ±20%.
        b.puffSpeed = 0.042 + random.nextDouble() * 0.018;
        b.red = 150;
        b.green = 146;
        b.blue = 140;
        addBurst(b);
    }

    /**
     * Dust cloud — a spread of rising grey puffs around the blast point with a
     * fixed grey tint. Used by explosions below {@link #LARGE_SCALE}.
     */
    private static void spawnDustBurst(Vec3 pos, float scale, float k) {
        Burst b = new Burst();
        b.kind = TYPE_DUST;
        b.x = pos.x;
        b.y = pos.y;
        b.z = pos.z;
        b.baseY = pos.y;
        b.strength = scale;
        // At scale 1 this is 9 puffs per tick over 69 ticks.
        b.count = Math.max(1, (int) ((4 + 5 * scale) * k));
        b.maxAge = (int) (55 + 14 * scale);
        b.red = 150;
        b.green = 146;
        b.blue = 140;
        addBurst(b);
    }

    private static void addBurst(Burst burst) {
        while (bursts.size() >= MAX_BURSTS) bursts.remove(0);
        bursts.add(burst);
    }

    /**
     * Samples the map colour of the block just below a world point and stores a
     * lightened version of it as the burst's tint. Grass counts as dirt; air,
     * unloaded chunks and colourless blocks keep the warm default.
     */
    private static void sampleBlockColor(Burst burst, double x, double y, double z) {
        // The default tint is kept whenever sampling bails out.
        burst.red = 150;
        burst.green = 136;
        burst.blue = 116;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        try {
            // Half a block down picks the block the point rests on, rather than the air cell at
            // the point.
            BlockPos at = BlockPos.containing(x, y - 0.5, z);
            // Read the block only if its chunk is loaded, so sampling never pulls an
            // unloaded chunk.
            if (mc.level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4) == null) {
                return;
            }
            BlockState below = mc.level.getBlockState(at);
            if (below.isAir()) {
                return;
            }
            if (below.is(Blocks.GRASS_BLOCK)) {
                // Sampled as dirt, so the puffs get earth tones rather than the grass colour.
                below = Blocks.DIRT.defaultBlockState();
            }
            int rgb = below.getMapColor(mc.level, at).col;
            // A map colour of 0 means the block has no map colour, so the default is kept.
            if (rgb == 0) {
                return;
            }
            // Lightened toward a floor. A channel of 0 becomes 46 and 255 becomes 237, so the
            // result always stays within 0..255.
            burst.red = (int) (((rgb >> 16) & 0xFF) * 0.75F + 46);
            burst.green = (int) (((rgb >> 8) & 0xFF) * 0.75F + 44);
            burst.blue = (int) ((rgb & 0xFF) * 0.75F + 40);
        } catch (Exception ignored) {
            // Fall back to the default warm tint.
        }
    }

    private static void updateBursts() {
        // Walking backward lets remove(i) run without skipping the next burst.
        for (int i = bursts.size() - 1; i >= 0; i--) {
            Burst b = bursts.get(i);
            b.age++;
            if (b.age > b.maxAge) {
                bursts.remove(i);
                continue;
            }
            // At the cap the burst still ages and expires; it just emits nothing that tick.
            if (particles.size() >= MAX_PARTICLES) {
                continue;
            }
            // age has already been incremented and checked against maxAge, so ratio lies in (0,
            // 1].
            float ratio = (float) b.age / b.maxAge;
            int n = b.count;
            if (ratio > 0.6F) {
                // Over the last 40% of life the emission rate falls linearly, but never below 1.
                // For example, 22 per tick at ratio 0.8 becomes 11.
                n = Math.max(1, (int) (n * (1.0F - (ratio - 0.6F) / 0.4F)));
            }
            for (int j = 0; j < n && particles.size() < MAX_PARTICLES; j++) {
                switch (b.kind) {
                    case TYPE_WISP -> emitWisp(b, ratio);
                    case TYPE_EMBER -> emitEmber(b, ratio);
                    // TYPE_DUST and any other kind take this branch.
                    default -> emitDust(b, ratio);
                }
            }
        }
    }

    /** One whirlwind wisp — emitted around the blast point, drifting outward and up. */
    private static void emitWisp(Burst b, float ratio) {
        float s = b.strength;
        // Seed close to the ground, further out as the burst ages.
        double r = b.spreadRadius * Math.pow(ratio, 0.4) * (0.55 + random.nextDouble() * 0.45);
        double a = random.nextDouble() * Math.PI * 2.0;
        Particle p = spawnParticle(b.x + Math.cos(a) * r,
                b.baseY + 0.2 + random.nextDouble() * 0.9 * s, b.z + Math.sin(a) * r, TYPE_WISP, b);
        // Radial puff outward plus a slight upward drift.
        double radialPuff = (0.05 + random.nextDouble() * 0.09) * s;
        p.velX = Math.cos(a) * radialPuff;
        p.velZ = Math.sin(a) * radialPuff;
        p.velY = (0.004 + random.nextDouble() * 0.012) * s;
        p.buoyancy = 0.0006F * s;
        // Slowly growing puff that fades in and out.
        p.size = (0.30F + random.nextFloat() * 0.45F) * s;
        p.sizeRate = (0.006F + random.nextFloat() * 0.008F) * s;
        p.maxAge = (int) (45 + random.nextInt(35) + 8.0F * s);
        p.drag = 0.94F;
        p.windStrength = 0.5F;
        p.baseY = b.baseY;
        // Zero alpha means no warm glow term in colorByType. Opacity comes from the shared age
        // curve, not from this field.
        p.alpha = 0.0F;
        p.fadeRate = 0.05F;
        addParticle(p);
    }

    /**
     * One upward glowing ember — spawned at the core, then orbits and wanders up
     * the plume (see {@link #updateSwirl}). Expands slowly as the plume lifts it.
     */
    private static void emitEmber(Burst b, float ratio) {
        float s = b.strength;
        // The spawn point is only a placeholder. Because the ember is orbiting, updateSwirl places
        // it on its orbit from the first tick it ages.
        Particle p = spawnParticle(b.x, b.y, b.z, TYPE_EMBER, b);
        p.orbiting = true;
        p.orbitX = b.x;
        p.orbitY = b.topY;
        p.orbitZ = b.z;
        p.swirlBase = b.riseSpeed;
        p.swirlRate = b.riseAccel;
        p.swirlRadius = (0.45 + random.nextDouble() * 0.95) * s;
        p.swirlPhase = random.nextDouble() * Math.PI * 2.0;
        p.swirlAngle = random.nextDouble() * Math.PI * 2.0;
        p.swirlSpeed = b.puffSpeed * (0.8 + random.nextDouble() * 0.4);
        p.riseRate = b.driftRate;
        p.radialScale = 0.72 + random.nextDouble() * 0.56;
        // Heavy random walk on every axis sends each ember along its own
        // meandering path, so they disperse into a loose plume.
        p.driftX = (random.nextDouble() - 0.5) * 0.030 * s;
        p.driftY = (random.nextDouble() - 0.5) * 0.022 * s;
        p.driftZ = (random.nextDouble() - 0.5) * 0.030 * s;
        p.size = (0.42F + random.nextFloat() * 0.55F) * s;
        p.sizeRate = (0.013F + random.nextFloat() * 0.016F) * s;
        p.maxAge = (int) (80 + random.nextInt(50) + 10.0F * s);
        p.windStrength = 1.0F;
        p.baseY = b.y;
        p.alpha = 0.55F + random.nextFloat() * 0.30F;
        // Embers emitted late are less warm. At ratio 1, alpha keeps 20% of its value. This only
        // affects the glow, not opacity.
        p.alpha *= 1.0F - ratio * 0.8F;
        p.fadeRate = 0.8F;
        addParticle(p);
    }

    /** One rising dust puff — emitted around the blast point. */
    private static void emitDust(Burst b, float ratio) {
        float s = b.strength;
        Vec3 dir = randomDirection();
        double r = (0.3 + random.nextDouble() * 1.1) * s;
        Particle p = spawnParticle(b.x + dir.x * r,
                b.y + 0.4 * s + random.nextDouble() * 1.6 * s, b.z + dir.z * r,
                TYPE_DUST, b);
        p.velX = dir.x * 0.014 * s;
        p.velZ = dir.z * 0.014 * s;
        p.velY = (0.035 + random.nextDouble() * 0.040) * s;
        p.buoyancy = 0.0011F * s;
        p.size = (0.28F + random.nextFloat() * 0.40F) * s;
        p.sizeRate = (0.005F + random.nextFloat() * 0.008F) * s;
        p.maxAge = (int) (70 + random.nextInt(50) + 10.0F * s);
        p.drag = 0.96F;
        p.windStrength = 1.0F;
        p.baseY = b.y;
        p.alpha = 0.5F;
        // Dust emitted at the end of the burst has no warm glow. Its opacity still follows the age
        // curve.
        p.alpha *= 1.0F - ratio;
        p.fadeRate = 0.7F;
        addParticle(p);
    }

    /**
     * Builds a burst particle, picking its soft sprite and slow spin and taking its
     * tint from the owning burst.
     */
    private static Particle spawnParticle(double x, double y, double z, int type, Burst b) {
        Particle p = createParticle(x, y, z, type);
        // Sprites 0..7 map to puff_1..puff_8. renderPuffs draws one sprite at a time.
        p.sprite = random.nextInt(PUFF_TEXTURES.length);
        p.angle = random.nextFloat() * 360.0F;
        p.spin = (random.nextFloat() - 0.5F) * 0.7F;
        p.red = b.red;
        p.green = b.green;
        p.blue = b.blue;
        return p;
    }

    private static void addParticle(Particle particle) {
        // baseSize is recorded here, at add time. The debug view caps growth at 1.8x this value.
        // Particles added without this method must set it themselves.
        particle.baseSize = particle.size;
        particles.add(particle);
    }

    private static Particle createParticle(double x, double y, double z, int type) {
        Particle particle = new Particle();
        particle.kind = type;
        // prev equals current so the first frame's interpolation does not streak from the origin.
        particle.prevX = particle.x = x;
        particle.prevY = particle.y = y;
        particle.prevZ = particle.z = z;
        // These are defaults that every spawner overrides as needed. drag 1 means no damping.
        particle.maxAge = 20;
        particle.drag = 1.0F;
        particle.alpha = 1.0F;
        particle.stretch = 1.0F;
        particle.red = 150;
        particle.green = 136;
        particle.blue = 116;
        return particle;
    }

    private static int countKind(int kind) {
        int count = 0;
        for (Particle particle : particles) {
            if (particle.kind == kind) {
                count++;
            }
        }
        return count;
    }

    private static int scaledCount(double base, float scale) {
        // Never returns less than 1, so every layer spawns at least one particle.
        return Math.max(1, (int) (base * scale));
    }

    private static Vec3 randomDirection() {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // A uniform Y with a uniform angle gives a uniformly distributed point on the sphere.
        double y = random.nextDouble() * 2.0 - 1.0;
        double horizontal = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * Near-uniform point on the unit sphere for index {@code i} of {@code n}, using
     * the Fibonacci (golden-angle) spiral — sparks spread over the whole sphere
     * instead of clustering, and a small random twist breaks the spiral's regularity
     * so the sphere reads as an organic explosion rather than a patterned grid.
     */
    private static Vec3 spherePoint(int i, int n) {
        // n <= 1 is handled separately because the Y formula divides by n - 1.
        if (n <= 1) {
            return randomDirection();
        }
        final double golden = (1.0 + Math.sqrt(5.0)) / 2.0;
        // i = 0 is the top pole (y = 1) and i = n - 1 is the bottom pole (y = -1). For n = 5, y is
        // 1, 0.5, 0, -0.5, -1.
        double y = 1.0 - (2.0 * i) / (n - 1);          // [-1, 1]
        double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // The ±0.175 rad jitter is added to the golden-angle step.
        double theta = 2.0 * Math.PI * golden * i + (random.nextDouble() - 0.5) * 0.35;
        Vec3 p = new Vec3(Math.cos(theta) * ringRadius, y, Math.sin(theta) * ringRadius);
        // Guards against a zero-length vector before normalizing.
        return (p.lengthSqr() < 1.0e-8) ? randomDirection() : p.normalize();
    }

    /**
     * Advances every particle one tick: runs the burst emitters, integrates velocity,
     * drag, gravity, buoyancy and wind (or the orbit motion), grows size and spin,
     * spawns debris trails and retires expired particles.
     */
    public static void tick() {
        // Slowly rotate the global wind direction so clouds drift and veer over
        // time — it drifts continuously and picks a new rate every so often so it
        // wanders rather than corkscrews.
        windAngle += windDrift;
        // About once every 600 ticks, a new drift rate is chosen in ±0.001 rad per tick.
        if (random.nextInt(600) == 0) {
            windDrift = (random.nextDouble() - 0.5) * 0.002;
        }
        // Buffer the wind unit vector once per tick (not per particle) for updatePhysics.
        windCos = Math.cos(windAngle);
        windSin = Math.sin(windAngle);

        updateBursts();

        // Flying debris trails faint smoke puffs (kind TYPE_DUST); they are collected
        // here and added after the loop.
        List<Particle> trailAdds = null;
        // Backward iteration keeps remove(index) from skipping elements. Trails go to a side list,
        // so they are not ticked this tick and indices stay valid.
        for (int index = particles.size() - 1; index >= 0; index--) {
            Particle particle = particles.get(index);
            // A delayed particle neither ages, moves nor updates prev. The render methods also
            // skip it.
            if (particle.delay > 0) {
                particle.delay--;
                continue;
            }
            particle.age++;
            // age is compared after the increment, so a particle is ticked while age <= maxAge.
            if (particle.age > particle.maxAge) {
                particles.remove(index);
                continue;
            }

            // prev is saved before the move so rendering can interpolate between the last two
            // ticks.
            particle.prevX = particle.x;
            particle.prevY = particle.y;
            particle.prevZ = particle.z;

            // A stuck chunk skips all motion but still ages, grows and spins until maxAge removes
            // it.
            if (particle.orbiting) {
                updateSwirl(particle);
            } else if (!particle.stuck) {
                updatePhysics(particle);
            }

            particle.size += particle.sizeRate;
            // The floor keeps a negative sizeRate from flipping or collapsing the quad.
            if (particle.size < 0.01F) {
                particle.size = 0.01F;
            }
            particle.angle += particle.spin;

            // Fast debris throws off a faint smoke trail that lingers, fades and rises.
            // The trail copies the chunk's tint, so it never needs to sample the block.
            if (particle.trailing && particle.age < particle.maxAge * 0.7F && particle.age % 2 == 0
                    && particles.size() < MAX_PARTICLES) {
                double scatter = particle.size * 3.0;
                // Scatter the trail puff around the chunk.
                Particle trail = createParticle(
                        particle.x + (random.nextDouble() - 0.5) * scatter,
                        particle.y + (random.nextDouble() - 0.5) * scatter,
                        particle.z + (random.nextDouble() - 0.5) * scatter, TYPE_DUST);
                trail.sprite = random.nextInt(PUFF_TEXTURES.length);
                trail.size = particle.size * (1.6F + random.nextFloat() * 1.6F);
                // baseSize is set here because trails are added through addAll, not addParticle.
                trail.baseSize = trail.size;
                trail.sizeRate = 0.016F;
                trail.maxAge = 18 + random.nextInt(22);
                trail.drag = 0.90F;
                trail.velY = 0.010;            // slow rise
                trail.windStrength = 0.4F;
                trail.baseY = particle.y;
                trail.angle = random.nextFloat() * 360.0F;
                trail.spin = (random.nextFloat() - 0.5F) * 0.7F;
                trail.alpha = 0.0F;
                trail.fadeRate = 0.10F;
                trail.red = particle.red;
                trail.green = particle.green;
                trail.blue = particle.blue;
                if (trailAdds == null) {
                    trailAdds = new ArrayList<>();
                }
                trailAdds.add(trail);
            }
        }
        if (trailAdds != null) {
            // Trails are appended only after the loop, because adding inside it would shift the
            // indices being walked.
            particles.addAll(trailAdds);
        }
    }

    private static void updatePhysics(Particle particle) {
        particle.velY -= particle.gravity;
        if (particle.buoyancy > 0.0F) {
            // Buoyancy fades with age: full at age 0 and about 1/(maxAge+1) of full at maxAge.
            float fade = 1.0F - particle.age / (float) (particle.maxAge + 1);
            particle.velY += particle.buoyancy * fade;
        }
        // Drag is applied after gravity and buoyancy, so it damps those changes in the same tick.
        particle.velX *= particle.drag;
        particle.velY *= particle.drag;
        particle.velZ *= particle.drag;

        if (particle.windStrength > 0.0F) {
            // Wind pull is weak near the particle's base height and grows with the
            // height above it, up to 14 blocks.
            double aloft = 0.25 + Mth.clamp((particle.y - particle.baseY) / 14.0, 0.0, 1.0);
            double wind = 0.010 * particle.windStrength * aloft;
            // Horizontal velocity is eased 8% per tick toward the wind velocity, not just
            // increased by it. This also bleeds off any sideways throw. With windStrength 1 at 14
            // blocks up, the target speed is 0.0125 blocks per tick.
            particle.velX += (windCos * wind - particle.velX) * 0.08;
            particle.velZ += (windSin * wind - particle.velZ) * 0.08;
        }

        particle.x += particle.velX;
        particle.y += particle.velY;
        particle.z += particle.velZ;

        // Only falling debris can lodge, and the block test uses the position after the move.
        if (particle.kind == TYPE_FIRE && particle.velY < 0.0 && isInsideBlock(particle)) {
            particle.stuck = true;
            particle.velX = particle.velY = particle.velZ = 0.0;
            particle.trailing = false;
        }
    }

    // Orbiting sphere-spiral particle motion.

    /**
     * Moves an orbiting particle each tick: the orbit angle advances fast early and
     * slower later, the base radius grows, the orbit centre rises and drifts with the
     * wind, and a damped random walk is added on top.
     */
    private static void updateSwirl(Particle particle) {
        // life falls from 1 at spawn to about 0 at maxAge; the +1 keeps it above zero.
        float life = 1.0F - particle.age / (float) (particle.maxAge + 1);
        // The orbit turns at full speed when fresh and slows to 35% at the end of life.
        particle.swirlAngle += particle.swirlSpeed * (0.35 + 0.65 * life);
        particle.swirlBase += particle.swirlRate;
        particle.orbitY += particle.riseRate * life;
        // Carry the orbit centre with the global wind so the plume leans downwind as it
        // climbs, rather than swirling in place.
        double wind = 0.010 * 1.4;      // stronger push so the plume leans clearly downwind
        particle.orbitX += windCos * wind;
        particle.orbitZ += windSin * wind;
        // Random-walk the offset on every axis so each ember weaves its own path
        // through the plume; the damping keeps the motion relaxed and slow.
        particle.driftX += (random.nextDouble() - 0.5) * 0.006;
        particle.driftY += (random.nextDouble() - 0.5) * 0.004;
        particle.driftZ += (random.nextDouble() - 0.5) * 0.006;
        // The 0.97 damping per tick keeps the random walk velocity bounded instead of growing
        // without limit.
        particle.driftX *= 0.97;
        particle.driftY *= 0.97;
        particle.driftZ *= 0.97;
        particle.offsetX += particle.driftX;
        particle.offsetY += particle.driftY;
        particle.offsetZ += particle.driftZ;

        // Widen the orbit and shrink its vertical swing as the particle ages.
        double diskFlatness = 1.0 + (1.0 - life) * 0.35;
        double verticalStretch = 0.8 + life * 0.2;
        // The radius is swirlBase plus swirlRadius times cos(swirlAngle). Whenever swirlRadius
        // exceeds swirlBase, this can go negative, which puts the ember on the opposite side of
        // the centre.
        double baseRadius = (particle.swirlBase + particle.swirlRadius * Math.cos(particle.swirlAngle))
                * particle.radialScale * diskFlatness;
        // The position is set outright rather than integrated. Velocity is never used for orbiting
        // particles.
        particle.x = particle.orbitX + Math.cos(particle.swirlPhase) * baseRadius + particle.offsetX;
        particle.z = particle.orbitZ + Math.sin(particle.swirlPhase) * baseRadius + particle.offsetZ;
        particle.y = particle.orbitY + particle.swirlRadius * Math.sin(particle.swirlAngle)
                * verticalStretch + particle.offsetY;
    }

    private static boolean isInsideBlock(Particle particle) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        BlockPos at = BlockPos.containing(particle.x, particle.y, particle.z);
        // Only read the block if its chunk is already loaded, so a flying chunk never
        // forces an unloaded chunk.
        if (mc.level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4) == null) {
            return false;
        }
        // Any non-air state counts as a hit, fluids included.
        return !mc.level.getBlockState(at).isAir();
    }

    // ── Rendering ──────────────────────────────────────────────────────────────

    /**
     * Renders every particle layer: burst puffs, debris, the {@link BlastTextures}
     * smoke blast, the core flash and the fire sparks.
     *
     * @param translucent render type for the core flash, the embers and the second
     *                    smoke-blast pass
     * @param glow        render type for the puffs, the debris and the first
     *                    smoke-blast pass
     * @param debug       draw with the debug colouring
     */
    public static void render(PoseStack stack, Camera camera, float partialTick,
                              MultiBufferSource buffers, Function<ResourceLocation, RenderType> translucent,
                              Function<ResourceLocation, RenderType> glow, boolean debug) {
        if (particles.isEmpty()) {
            return;
        }
        // The flag is set on every call, so the colour methods read the current frame's mode.
        debugView = debug;

        Vec3 cam = camera.getPosition();
        stack.pushPose();
        // After this translate, vertices are given in world coordinates. That is why particle
        // positions and cam are passed to the emitters unchanged.
        stack.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = stack.last();
        Matrix4f matrix = pose.pose();
        PoseStack.Pose normal = pose;

        // Draw order: burst puffs, debris chunks, smoke blast, core flash, embers.
        renderPuffs(glow, buffers, matrix, normal, cam, partialTick);    // burst puffs
        renderSprites(TYPE_FIRE, DEBRIS_TEXTURE, glow, buffers, matrix, normal, cam, partialTick); // debris chunks
        renderSmoke(buffers, translucent, glow, matrix, normal, cam, partialTick); // smoke blast
        renderSprites(TYPE_FLASH, FIRE_TEXTURE, translucent, buffers, matrix, normal, cam, partialTick); // core flash
        // Embers render as velocity-stretched ribbons, drawn last.
        renderEmbers(buffers, translucent, matrix, normal, cam, partialTick);

        stack.popPose();
    }

    // ── Smoke blast ────────────────────────────────────────────────────────────

    /**
     * Sorts the active smoke billboards by their texture index, then draws each
     * billboard camera-facing with its current frame's spritesheet cell.
     */
    private static void renderSmoke(MultiBufferSource buffers, Function<ResourceLocation, RenderType> blast,
                                    Function<ResourceLocation, RenderType> glow,
                                    Matrix4f matrix, PoseStack.Pose pose, Vec3 cam, float partialTick) {
        List<Particle> smoke = null;
        for (Particle particle : particles) {
            // Delayed helpers are not drawn until they start ageing.
            if (particle.kind != TYPE_SMOKE || particle.delay > 0) {
                continue;
            }
            if (smoke == null) {
                smoke = new ArrayList<>();
            }
            smoke.add(particle);
        }
        if (smoke == null) {
            return;
        }

        // Sort by texture so billboards sharing a texture are adjacent — fewer
        // buffer switches.
        smoke.sort((a, b) -> Integer.compare(
                BlastTextures.getTextureIndex(a.variant, sortKey(a, partialTick)),
                BlastTextures.getTextureIndex(b.variant, sortKey(b, partialTick))));

        // Two passes: the first draws every billboard, the second (skipped in the
        // debug view) redraws the frames BlastTextures marks visible with its solid
        // textures.
        renderSmokeBatch(smoke, buffers, glow, matrix, pose, cam, partialTick, false);
        if (!debugView) {
            renderSmokeBatch(smoke, buffers, blast, matrix, pose, cam, partialTick, true);
        }
    }

    private static int sortKey(Particle particle, float partialTick) {
        // The spritesheet runs from 0 to fadeStart, so the animation ends where the alpha fade
        // begins. max(1, ...) guards against a zero fadeStart.
        float progress = (particle.age + partialTick) / Math.max(1, particle.fadeStart);
        return BlastTextures.getFrameAt(particle.variant, progress);
    }

    /**
     * Draws the given smoke billboards with the given render type — one pass of the
     * smoke layer ({@link #renderSmoke}).
     */
    private static void renderSmokeBatch(List<Particle> smoke, MultiBufferSource buffers,
                                         Function<ResourceLocation, RenderType> typeFunction,
                                         Matrix4f matrix, PoseStack.Pose pose, Vec3 cam, float partialTick,
                                         boolean solid) {
        // Reused while the same texture is still in play, so a billboard adjacent
        // to one that chose the same texture draws into an already-open buffer.
        ResourceLocation bound = null;
        VertexConsumer buffer = null;
        for (Particle particle : smoke) {
            int sortKey = sortKey(particle, partialTick);
            // The second pass keeps only frames that BlastTextures reports visible.
            if (solid && !BlastTextures.isVisibleAt(particle.variant, sortKey)) {
                continue;
            }
            int[] color = particleColor(particle, partialTick);
            // Nearly transparent quads are skipped before any buffer is opened.
            if (color[3] <= 2) {
                continue; // invisible fade phase — not worth a vertex batch
            }
            ResourceLocation texture = BlastTextures.getTexture(particle.variant, sortKey, solid);
            if (buffer == null || !texture.equals(bound)) {
                bound = texture;
                buffer = buffers.getBuffer(typeFunction.apply(texture));
            }

            // Cell in an 8x8 spritesheet.
            int cell = BlastTextures.getFrameOffset(particle.variant, sortKey);
            // An index runs row-major over 8 columns. For example, cell 10 gives u0 = 0.25 and v0
            // = 0.125.
            float u0 = cell % 8 * 0.125F;
            float v0 = cell / 8 * 0.125F;
            float u1 = u0 + 0.125F;
            float v1 = v0 + 0.125F;

            double px = Mth.lerp(partialTick, particle.prevX, particle.x);
            double py = Mth.lerp(partialTick, particle.prevY, particle.y);
            double pz = Mth.lerp(partialTick, particle.prevZ, particle.z);
            float size = particle.size;
            if (debugView) {
                // Cap the growth in the debug view.
                size = Math.min(size, particle.baseSize * 1.8F);
            }
            // Mirrored billboards swap the horizontal UV corners.
            float rightU0 = particle.mirrored ? u1 : u0;
            float rightU1 = particle.mirrored ? u0 : u1;
            emitBillboard(buffer, matrix, pose, cam, px, py, pz, size, particle.stretch,
                    0.0F, color, rightU0, v1, rightU1, v0);
        }
    }

    /**
     * Resolves the billboard color: opaque white until {@code fadeStart}, then a
     * linear fade-out until {@code maxAge}. The debug view uses solid green that fades
     * out over the final 15% of life.
     */
    private static int[] particleColor(Particle particle, float partialTick) {
        float age = particle.age + partialTick;
        if (debugView) {
            // Solid green fading to clear over the final 15% of life.
            float fadeStart = particle.maxAge * 0.85f;
            int a = (age > fadeStart)
                    ? (int) (255f * (1f - (age - fadeStart) / (particle.maxAge - fadeStart)))
                    : 255;
            return new int[]{0, 255, 0, Mth.clamp(a, 0, 255)};
        }
        if (age <= particle.fadeStart) {
            return new int[]{255, 255, 255, 255};
        }
        // max(1, ...) avoids dividing by zero when maxAge equals fadeStart.
        int fadeDuration = Math.max(1, particle.maxAge - particle.fadeStart);
        float fade = (age - particle.fadeStart) / fadeDuration;
        int alpha = Mth.clamp((int) (255f * (1f - fade)), 0, 255);
        return new int[]{255, 255, 255, alpha};
    }

    // ── Fire sparks ────────────────────────────────────────────────────────────

    /**
     * Draws each TYPE_SPARK particle as a velocity-stretched ribbon on
     * {@link #EMBER_TEXTURE}: its length follows its speed, so an ember
     * arcing up or falling down visibly points the way it flies.
     */
    private static void renderEmbers(MultiBufferSource buffers, Function<ResourceLocation, RenderType> translucent,
                                     Matrix4f matrix, PoseStack.Pose pose, Vec3 cam, float partialTick) {
        VertexConsumer buffer = null;
        for (Particle particle : particles) {
            if (particle.kind != TYPE_SPARK || particle.delay > 0) {
                continue;
            }
            // Dividing by maxAge + 1 keeps progress below 1 through the last ticked age.
            float progress = (particle.age + partialTick) / (particle.maxAge + 1.0F);
            if (progress >= 1.0F) {
                continue;
            }
            int[] color = emberColor(particle, progress);
            if (color[3] <= 2) {
                continue;
            }
            if (buffer == null) {
                buffer = buffers.getBuffer(translucent.apply(EMBER_TEXTURE));
            }

            double px = Mth.lerp(partialTick, particle.prevX, particle.x);
            double py = Mth.lerp(partialTick, particle.prevY, particle.y);
            double pz = Mth.lerp(partialTick, particle.prevZ, particle.z);
            Vec3 velocity = new Vec3(particle.velX, particle.velY, particle.velZ);
            double speed = velocity.length();
            // Nearly still sparks are drawn as plain square billboards, because the direction
            // cannot be normalized.
            if (speed < 0.0001) {
                emitBillboard(buffer, matrix, pose, cam, px, py, pz, particle.size, 1.0F, 0.0F,
                        color, 0.0F, 0.0F, 1.0F, 1.0F);
                continue;
            }
            // Ribbon length in blocks is 3x speed, capped at 2.6, plus the size. A speed of 0.5
            // gives 1.5 plus size.
            double length = Math.min(speed * 3.0, 2.6) + particle.size;
            // The ribbon is centred on the spark's position, reaching half its length forward and
            // half back.
            Vec3 half = velocity.scale(1.0 / speed).scale(length * 0.5);
            Vec3 center = new Vec3(px, py, pz);
            emitRibbon(buffer, matrix, pose, cam,
                    center.subtract(half), center.add(half), particle.size, color);
        }
    }

    private static int[] emberColor(Particle particle, float progress) {
        if (debugView) {
            return new int[]{0, 255, 0, progress >= 0.95f ? 0 : 255};
        }
        // Hot yellow-white while fresh, cooling to orange-red as it fades.
        float life = 1.0F - progress;
        // With alpha at 0.8..1.0, heat starts clamped at 1 and falls as life drops, shifting the
        // colour toward orange-red.
        float heat = Mth.clamp(particle.alpha * life * 1.2F, 0.0F, 1.0F);
        int red = 255;
        // Green runs from 250 when hot to 110 when cool. Blue runs from 175 to 25, and falls
        // faster because of heat squared.
        int green = (int) (110 + 140 * heat);
        int blue = (int) (25 + 150 * heat * heat);
        // Alpha falls with life squared. At half life it is 53.
        int alpha = Mth.clamp((int) (215 * life * life), 0, 255);
        return new int[]{red, green, blue, alpha};
    }

    // ── Generic billboard sprites (core flash, debris) ─────────────────────────

    /**
     * Draws every particle of {@code type} as a camera-facing billboard bound to
     * {@code texture} — used for the core flash and the debris chunks. Opacity
     * follows {@link #smokeColor}.
     */
    private static void renderSprites(int type, ResourceLocation texture,
                                      Function<ResourceLocation, RenderType> translucent,
                                      MultiBufferSource buffers, Matrix4f matrix,
                                      PoseStack.Pose pose, Vec3 cam, float partialTick) {
        VertexConsumer buffer = null;
        for (Particle particle : particles) {
            if (particle.kind != type || particle.delay > 0) {
                continue;
            }
            float progress = (particle.age + partialTick) / (particle.maxAge + 1.0F);
            if (progress >= 1.0F) {
                continue;
            }

            int[] color = smokeColor(particle, progress);
            if (color[3] <= 2) {
                continue;
            }

            if (buffer == null) {
                buffer = buffers.getBuffer(translucent.apply(texture));
            }
            double px = Mth.lerp(partialTick, particle.prevX, particle.x);
            double py = Mth.lerp(partialTick, particle.prevY, particle.y);
            double pz = Mth.lerp(partialTick, particle.prevZ, particle.z);
            float size = particle.size + particle.sizeRate * partialTick;
            if (debugView) {
                size = Math.min(size, particle.baseSize * 1.8F);
            }
            float rotation = particle.angle + particle.spin * partialTick;
            emitBillboard(buffer, matrix, pose, cam, px, py, pz, size, 1.0F, rotation,
                    color, 0.0F, 0.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Picks the RGBA tint at {@code progress} (0 = spawn, 1 = dead): the core flash
     * is warm white fading out quadratically, debris keeps a darkened block tint and
     * fades over its last 20% of life, and other kinds use {@link #colorByType}.
     */
    private static int[] smokeColor(Particle particle, float progress) {
        if (debugView) {
            return debugColor(particle, progress);
        }
        switch (particle.kind) {
            case TYPE_FLASH: {
                // Warm white flash that fades out quickly.
                int alpha = Mth.clamp((int) (255f * (1f - progress) * (1f - progress)), 0, 255);
                return new int[]{255, 250, 235, alpha};
            }
            case TYPE_FIRE: {
                // Flying chunk: hold colour, fade out late.
                int debrisAlpha = progress > 0.8f ? (int) (255f * (1f - progress) / 0.2f) : 255;
                // The block tint is drawn at 52% brightness.
                return new int[]{(int) (particle.red * 0.52F), (int) (particle.green * 0.52F),
                        (int) (particle.blue * 0.52F), Mth.clamp(debrisAlpha, 0, 255)};
            }
            default:
                return colorByType(particle, progress);
        }
    }

    /**
     * Shared fade curve for the puff layers (embers, dust, wisps, debris trails): the
     * base tint darkened early by {@code fadeRate}, a warm glow from {@code alpha}
     * that dies out by 40% of life, and a low alpha that rises over the first 8% of
     * life and then falls off linearly.
     */
    private static int[] colorByType(Particle particle, float progress) {
        // The darkening from fadeRate lasts only for the first half of life.
        float tint = particle.fadeRate * Mth.clamp(1f - progress * 2f, 0f, 1f);
        // Warm glow that dies out by 40% of life.
        float alphaN = Mth.clamp(particle.alpha * (1f - progress * 2.4f), 0f, 1f);
        float darken = 1f - 0.72f * tint;
        // The warm glow adds up to 96 red and 34 green. Blue has no glow term.
        int red = Mth.clamp((int) (particle.red * darken + 96 * alphaN), 0, 255);
        int green = Mth.clamp((int) (particle.green * darken + 34 * alphaN), 0, 255);
        int blue = Mth.clamp((int) (particle.blue * darken), 0, 255);
        // A quick rise-and-dispersion to a low, capped alpha keeps billowing clouds see-through.
        float rise = progress < 0.08f ? progress / 0.08f : 1f - (progress - 0.08f) / 0.92f;
        int alpha = (int) (86.700005F * Mth.clamp(rise, 0f, 1f));
        return new int[]{red, green, blue, Mth.clamp(alpha, 0, 255)};
    }

    // ── Soft puff particles ────────────────────────────────────────────────────

    /**
     * Draws the burst particles (ember, wisp, dust) as camera-facing billboards on
     * their {@link #PUFF_TEXTURES} sprite, batching by texture so each sprite binds
     * once per pass. Each particle carries its own slow constant spin.
     */
    private static void renderPuffs(Function<ResourceLocation, RenderType> translucent,
                                    MultiBufferSource buffers, Matrix4f matrix,
                                    PoseStack.Pose pose, Vec3 cam, float partialTick) {
        // The debug view draws only the first three puff sprites.
        int spriteCount = debugView ? 3 : PUFF_TEXTURES.length;
        // There is one full scan of the particle list per sprite: 8 scans normally, 3 in the debug
        // view. Puffs on sprites 3..7 are not drawn in the debug view.
        for (int sprite = 0; sprite < spriteCount; sprite++) {
            VertexConsumer buffer = null;
            for (Particle particle : particles) {
                if (particle.sprite != sprite || particle.delay > 0) {
                    continue;
                }
                // Only the burst kinds use the puff textures.
                if (particle.kind != TYPE_EMBER && particle.kind != TYPE_WISP && particle.kind != TYPE_DUST) {
                    continue;
                }
                float progress = (particle.age + partialTick) / (particle.maxAge + 1.0F);
                if (progress >= 1.0F) {
                    continue;
                }
                int[] color = debugView ? debugColor(particle, progress) : colorByType(particle, progress);
                // The threshold here is 1, not the 2 used by the other layers.
                if (color[3] <= 1) {
                    continue;
                }
                if (buffer == null) {
                    buffer = buffers.getBuffer(translucent.apply(PUFF_TEXTURES[sprite]));
                }

                // A slow constant spin per particle keeps the otherwise-static sprite
                // from reading as frozen.
                float rotation = particle.angle + particle.spin * partialTick;
                double px = Mth.lerp(partialTick, particle.prevX, particle.x);
                double py = Mth.lerp(partialTick, particle.prevY, particle.y);
                double pz = Mth.lerp(partialTick, particle.prevZ, particle.z);
                float size = particle.size + particle.sizeRate * partialTick;
                if (debugView) {
                    size = Math.min(size, particle.baseSize * 1.8F);
                }
                emitBillboard(buffer, matrix, pose, cam, px, py, pz, size, 1.0F, rotation,
                        color, 0.0F, 0.0F, 1.0F, 1.0F);
            }
        }
    }

    /** Below this remaining strength a burst puff is hidden in the debug view. */
    private static final float DEBUG_CUTOFF = 0.12F;
    private static final int[] CLEAR_COLOR = {0, 0, 0, 0};

    /**
     * Colour for the {@link #debugView} pass: full green for the flash and sparks,
     * dimmer green for debris (visible for 55% of its life) and faint green for the
     * burst puffs (visible for 30% of their life, hidden once their strength falls
     * below {@link #DEBUG_CUTOFF}). Each fades out over the last 40% of its visible
     * span.
     */
    private static int[] debugColor(Particle particle, float progress) {
        float apex;
        float body;
        switch (particle.kind) {
            case TYPE_FLASH, TYPE_SPARK -> { apex = 1.0F; body = 1.0F; }
            case TYPE_FIRE -> { apex = 0.62F; body = 0.55F; }
            default -> {
                // edge reaches zero at 1/2.2 of life, about 45%, when alpha is 1. It reaches the
                // cutoff sooner for puffs with lower alpha.
                float edge = particle.alpha * (1.0F - progress * 2.2F);
                if (edge < DEBUG_CUTOFF) {
                    return CLEAR_COLOR;
                }
                // Green intensity for puffs stays within 0.06..0.30.
                apex = Mth.clamp(0.07F + edge * 0.26F, 0.06F, 0.30F);
                body = 0.3F;
            }
        }
        if (progress >= body) {
            return CLEAR_COLOR;
        }
        float span = progress / body;
        // Alpha is full for the first 60% of the visible span, then falls linearly to 0.
        int a = span > 0.6F ? (int) (255f * (1f - (span - 0.6F) / 0.4F)) : 255;
        return new int[]{0, Mth.clamp((int) (255f * apex), 0, 255), 0, Mth.clamp(a, 0, 255)};
    }

    /**
     * Emits a camera-facing quad centered at (cx, cy, cz) with half-width
     * {@code size * stretch} and half-height {@code size}, rotated by
     * {@code angle} degrees around the view axis and textured with the given UV
     * corners.
     */
    private static void emitBillboard(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose pose,
                                      Vec3 cam, double cx, double cy, double cz, float size, float stretch,
                                      float angle, int[] color,
                                      float u0, float v0, float u1, float v1) {
        Vec3 center = new Vec3(cx, cy, cz);
        Vec3 toCamera = cam.subtract(center);
        // A particle at the camera position has no facing direction and is skipped.
        if (toCamera.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 forward = toCamera.normalize();
        // Basis: right = forward × world-up, up = forward × right.
        Vec3 baseRight = forward.cross(new Vec3(0.0, 1.0, 0.0));
        // When looking straight up or down, the cross product with world-up vanishes, so world X
        // is used instead.
        if (baseRight.lengthSqr() < 1.0E-6) {
            baseRight = new Vec3(1.0, 0.0, 0.0);
        }
        baseRight = baseRight.normalize();
        Vec3 baseUp = forward.cross(baseRight).normalize();
        if (angle != 0.0F) {
            double radians = Math.toRadians(angle);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            Vec3 rotatedRight = baseRight.scale(cos).add(baseUp.scale(sin));
            Vec3 rotatedUp = baseRight.scale(-sin).add(baseUp.scale(cos));
            baseRight = rotatedRight;
            baseUp = rotatedUp;
        }
        // size is the half-extent. A quad is 2 * size tall and 2 * size * stretch wide.
        Vec3 right = baseRight.scale(size * stretch);
        Vec3 up = baseUp.scale(size);

        emitVertexQuad(buffer, matrix, pose,
                center.subtract(right).subtract(up),
                center.subtract(right).add(up),
                center.add(right).add(up),
                center.add(right).subtract(up),
                color, u0, v0, u1, v1);
    }

    /**
     * Ribbon quad for embers: spans {@code tail -> head}, widened by the ember size
     * perpendicular to both the ribbon axis and the view direction.
     */
    private static void emitRibbon(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose pose,
                                   Vec3 cam, Vec3 tail, Vec3 head, float width, int[] color) {
        Vec3 axis = head.subtract(tail);
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }
        Vec3 toCamera = cam.subtract(tail.add(head).scale(0.5));
        if (toCamera.lengthSqr() < 1.0E-6) {
            return;
        }
        // The ribbon's width direction is perpendicular to both its axis and the line of sight, so
        // it faces the camera as much as it can.
        Vec3 right = axis.cross(toCamera);
        if (right.lengthSqr() < 1.0E-8) {
            return; // edge-on: no screen footprint worth drawing
        }
        right = right.normalize().scale(width);

        emitVertexQuad(buffer, matrix, pose,
                tail.subtract(right), head.subtract(right),
                head.add(right), tail.add(right),
                color, 0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * Emits one quad as the vertices d, c, b, a with the UVs (u1, v0), (u1, v1),
     * (u0, v1) and (u0, v0).
     */
    private static void emitVertexQuad(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose pose,
                                       Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                       int[] color, float u0, float v0, float u1, float v1) {
        // The corners are emitted in the order d, c, b, a. The billboard and ribbon callers supply
        // a, b, c, d to match this order.
        emitVertex(buffer, matrix, pose, d, u1, v0, color);
        emitVertex(buffer, matrix, pose, c, u1, v1, color);
        emitVertex(buffer, matrix, pose, b, u0, v1, color);
        emitVertex(buffer, matrix, pose, a, u0, v0, color);
    }

    private static void emitVertex(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose pose,
                                   Vec3 position, float u, float v, int[] rgba) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(rgba[0], rgba[1], rgba[2], rgba[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /** A single particle in the pool; kept mutable for in-place updates. */
    static final class Particle {
        int kind;        // TYPE_* constant
        /**
         * Stays 0 for kinds that do not set it. renderPuffs also filters by kind, so the value is
         * ignored for those kinds.
         */
        int sprite;      // PUFF_TEXTURES index
        int variant;     // BlastTextures variant of a smoke billboard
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
        /**
         * Set by addParticle, or directly for debris trails. It is read only by the debug view's
         * size cap.
         */
        float baseSize;
        float stretch; // horizontal stretch of the billboard
        float sizeRate;  // size change per tick
        float angle;     // current rotation (degrees)
        float spin;      // rotation speed (degrees/tick)
        int age;
        int maxAge;
        float drag;
        float gravity;
        /**
         * For flash and sparks this is opacity or heat. For puffs it only drives the warm glow in
         * colorByType.
         */
        float alpha;
        float fadeRate;  // strength of the early darkening of the tint
        boolean stuck;   // debris chunk lodged in a block — stops moving
        float windStrength; // 0 = no wind pull, 1 = full wind pull
        // Base tint
        int red;
        int green;
        int blue;
        // Ticks to wait before the particle starts ageing
        int delay;
        // Debris chunk trails smoke (stops when stuck in a block)
        boolean trailing;
        float buoyancy; // upward acceleration, weakening with age
        int fadeStart;   // smoke: age at which the fade-out begins (see spawnSmoke)
        boolean mirrored; // flip the billboard horizontally
        double baseY;    // world Y the cloud rises from — wind reads height relative to this
        // ── Orbiting particle fields ──────────────────────────────────────────────
        boolean orbiting; // true = follow orbit instead of ballistic physics
        /**
         * Starts at the burst's topY and rises by riseRate, scaled by remaining life, each tick.
         */
        double orbitY;     // current orbit centre Y
        double orbitZ;
        double swirlRadius;
        double swirlPhase;
        double swirlAngle;
        double swirlSpeed;
        double driftX;
        double driftY;
        double driftZ;
        // Random-walk offset added on top of the orbit position.
        double offsetZ;
        // Growth per tick of the orbit base radius.
        double swirlRate;
        // Rise per tick of the orbit centre.
        double riseRate;
        double orbitX;
        // Per-particle scale on the orbit radius.
        double radialScale;
        double offsetX;
        double offsetY;
        // Orbit base radius.
        double swirlBase;
    }

}
