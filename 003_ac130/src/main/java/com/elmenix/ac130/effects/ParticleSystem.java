/*
 * Simulates and draws explosion particles kept in a single static list. spawnExplosion fills that
 * list with shock, fire, spark, debris and smoke particles whose size, speed and count grow with
 * power. Each tick call ages every particle, moves it, grows it and turns it, and removes it once
 * its age passes its lifetime. render draws the list in five type batches, and colorFor picks each
 * colour. The simplified flag passed to render is kept in static state and switches colorFor to a
 * green-only palette until the next render call changes it.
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ParticleSystem {
    private static final String MOD_ID = "ac130";
    private static final ResourceLocation FIRE_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/fire.png");
    private static final ResourceLocation SMOKE_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/smoke.png");
    private static final ResourceLocation SPARK_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/spark.png");
    private static final ResourceLocation SHOCK_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/shock.png");
    private static final ResourceLocation DEBRIS_TEXTURE = new ResourceLocation(MOD_ID, "textures/entity/fx/debris.png");

    private static final int TYPE_FIRE = 0;
    private static final int TYPE_SMOKE = 1;
    private static final int TYPE_SPARK = 2;
    private static final int TYPE_DEBRIS = 3;
    private static final int TYPE_SHOCK = 4;

    /**
     * The cap is checked only before a burst starts, so one burst can push the count past 3000; at
     * power 1 a burst adds 1 + 1 + 16 + 44 + 26 + 30 + 20 = 138 particles.
     */
    private static final int MAX_PARTICLES = 3000;

    private static final Random RANDOM = new Random();
    /**
     * Written by each render call that has particles to draw, and read by renderBatch and colorFor
     * during that draw.
     */
    private static boolean simplifiedRendering;
    private static final List<Particle> PARTICLES = new ArrayList<>();

    private ParticleSystem() {
    }

    public static void clear() {
        PARTICLES.clear();
    }

    public static int getCount() {
        return PARTICLES.size();
    }

    /**
     * groundY sets the height of the shock ring, the debris and the ground ring of smoke, while
     * the fire, spark and rising smoke particles start above the centre's own height.
     */
    public static void spawnExplosion(Vec3 center, float power, double groundY) {
        // Uses >, so a list holding exactly 3000 particles still accepts one more burst.
        if (PARTICLES.size() > MAX_PARTICLES) {
            return;
        }

        // Power below 0.3 is raised to 0.3, so even a weak burst spawns, for example, (int) (7 + 9
        // * 0.3) = 9 fire particles.
        float scale = Math.max(0.3f, power);
        double ground = groundY;

        // The shock particle has no velocity and sits 0.15 above the ground; at scale 1 it grows
        // 1.5 per tick and lives (int) (10 + 4) = 14 ticks.
        Particle shock = createParticle(center.f_82479_, ground + 0.15, center.f_82481_, TYPE_SHOCK);
        shock.size = 1.2f * scale;
        shock.sizeGrowth = 1.5f * scale;
        shock.lifetime = (int) (10 + 4 * scale);
        addParticle(shock);

        // The core flash does not move and is short-lived, (int) (4 + 2) = 6 ticks at scale 1.
        Particle coreFire = createParticle(center.f_82479_, center.f_82480_ + 0.4 * scale, center.f_82481_, TYPE_FIRE);
        coreFire.size = 2.2f * scale;
        coreFire.sizeGrowth = 0.55f * scale;
        coreFire.lifetime = (int) (4 + 2 * scale);
        coreFire.alpha = 1.0f;
        addParticle(coreFire);

        int fireCount = (int) (7 + 9 * scale);
        for (int i = 0; i < fireCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.1 + RANDOM.nextDouble() * 0.22) * scale;
            Particle fire = createParticle(center.f_82479_ + dir.f_82479_ * 0.3 * scale,
                    center.f_82480_ + 0.35 * scale + dir.f_82480_ * 0.25 * scale,
                    center.f_82481_ + dir.f_82481_ * 0.3 * scale, TYPE_FIRE);
            fire.velX = dir.f_82479_ * speed;
            // Vertical speed is damped to 70% and given a small upward bias, so the fireball leans
            // upward instead of spreading evenly.
            fire.velY = dir.f_82480_ * speed * 0.7 + 0.03 * scale;
            fire.velZ = dir.f_82481_ * speed;
            fire.size = (0.9f + RANDOM.nextFloat() * 1.1f) * scale;
            fire.sizeGrowth = 0.1f * scale;
            // Lifetime is 11 + 0..7 + 3 * scale ticks, for example 14..21 at scale 1.
            fire.lifetime = (int) (11 + RANDOM.nextInt(8) + 3 * scale);
            fire.drag = 0.86f;
            fire.alpha = 0.75f + RANDOM.nextFloat() * 0.25f;
            addParticle(fire);
        }

        int sparkCount = (int) (18 + 26 * scale);
        for (int i = 0; i < sparkCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.35 + RANDOM.nextDouble() * 0.75) * scale;
            Particle spark = createParticle(center.f_82479_, center.f_82480_ + 0.3 * scale, center.f_82481_, TYPE_SPARK);
            spark.velX = dir.f_82479_ * speed;
            // Taking the absolute vertical component sends every spark upward first; gravity 0.035
            // per tick then pulls it back down.
            spark.velY = Math.abs(dir.f_82480_) * speed * 0.9 + 0.12 * scale;
            spark.velZ = dir.f_82481_ * speed;
            spark.size = (0.12f + RANDOM.nextFloat() * 0.16f) * scale;
            // The negative growth shrinks sparks each tick, and tick stops the size from going
            // below 0.01.
            spark.sizeGrowth = -0.004f;
            spark.lifetime = 20 + RANDOM.nextInt(24);
            spark.drag = 0.94f;
            spark.gravity = 0.035f;
            spark.alpha = 1.0f;
            addParticle(spark);
        }

        int debrisCount = (int) (10 + 16 * scale);
        for (int i = 0; i < debrisCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.22 + RANDOM.nextDouble() * 0.5) * scale;
            // Debris is the only type that tick tests against blocks, so it can land and stay put
            // on the ground.
            Particle debris = createParticle(center.f_82479_, ground + 0.3, center.f_82481_, TYPE_DEBRIS);
            debris.velX = dir.f_82479_ * speed;
            debris.velY = Math.abs(dir.f_82480_) * speed * 1.5 + 0.22 * scale;
            debris.velZ = dir.f_82481_ * speed;
            debris.size = (0.18f + RANDOM.nextFloat() * 0.32f) * scale;
            debris.lifetime = 30 + RANDOM.nextInt(30);
            debris.drag = 0.985f;
            debris.gravity = 0.055f;
            // Spin ranges from -11 to +11 degrees per tick.
            debris.rotationSpeed = (RANDOM.nextFloat() - 0.5f) * 22.0f;
            addParticle(debris);
        }

        int smokeCount = (int) (12 + 18 * scale);
        for (int i = 0; i < smokeCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.05 + RANDOM.nextDouble() * 0.16) * scale;
            Particle smoke = createParticle(center.f_82479_ + dir.f_82479_ * 0.5 * scale,
                    center.f_82480_ + 0.5 * scale + RANDOM.nextDouble() * 0.6 * scale,
                    center.f_82481_ + dir.f_82481_ * 0.5 * scale, TYPE_SMOKE);
            smoke.velX = dir.f_82479_ * speed;
            // The vertical speed does not depend on dir, so smoke always drifts upward.
            smoke.velY = 0.035 * scale + RANDOM.nextDouble() * 0.045 * scale;
            smoke.velZ = dir.f_82481_ * speed;
            smoke.size = (1.1f + RANDOM.nextFloat() * 1.3f) * scale;
            smoke.sizeGrowth = (0.055f + RANDOM.nextFloat() * 0.05f) * scale;
            smoke.lifetime = (int) (60 + RANDOM.nextInt(45) + 12 * scale);
            smoke.drag = 0.93f;
            smoke.rotation = RANDOM.nextFloat() * 360.0f;
            smoke.rotationSpeed = (RANDOM.nextFloat() - 0.5f) * 1.6f;
            addParticle(smoke);
        }

        // The ring particles move only horizontally in a random direction at ground level, which
        // spreads smoke outward along the ground.
        int ringCount = (int) (8 + 12 * scale);
        for (int i = 0; i < ringCount; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double speed = (0.18 + RANDOM.nextDouble() * 0.3) * scale;
            Particle ring = createParticle(center.f_82479_, ground + 0.25, center.f_82481_, TYPE_SMOKE);
            ring.velX = Math.cos(angle) * speed;
            ring.velY = 0.012 * scale;
            ring.velZ = Math.sin(angle) * speed;
            ring.size = (0.9f + RANDOM.nextFloat() * 0.9f) * scale;
            ring.sizeGrowth = (0.075f + RANDOM.nextFloat() * 0.05f) * scale;
            ring.lifetime = (int) (50 + RANDOM.nextInt(35) + 10 * scale);
            ring.drag = 0.9f;
            ring.rotation = RANDOM.nextFloat() * 360.0f;
            ring.rotationSpeed = (RANDOM.nextFloat() - 0.5f) * 1.2f;
            addParticle(ring);
        }
    }

    private static void addParticle(Particle particle) {
        // initialSize is taken after the spawn code has set size; simplified rendering caps the
        // drawn size at 1.8 times this value.
        particle.initialSize = particle.size;
        PARTICLES.add(particle);
    }

    private static Particle createParticle(double posX, double posY, double posZ, int type) {
        Particle particle = new Particle();
        particle.type = type;
        particle.prevPosX = posX;
        particle.posX = posX;
        particle.prevPosY = posY;
        particle.posY = posY;
        particle.prevPosZ = posZ;
        particle.posZ = posZ;
        // Defaults: 20-tick lifetime, drag 1 (no slowing) and full alpha; gravity, growth and
        // rotation start at zero unless the spawn code sets them.
        particle.lifetime = 20;
        particle.drag = 1.0f;
        particle.alpha = 1.0f;
        return particle;
    }

    private static Vec3 randomDirection() {
        double theta = RANDOM.nextDouble() * Math.PI * 2;
        // Picking the vertical component uniformly in [-1, 1] and the angle uniformly around the
        // axis spreads unit directions evenly over the sphere.
        double phi = RANDOM.nextDouble() * 2 - 1;
        double sinPhi = Math.sqrt(1 - phi * phi);
        return new Vec3(Math.cos(theta) * sinPhi, phi, Math.sin(theta) * sinPhi);
    }

    public static void tick() {
        // Walks the list backwards so that remove(i) does not shift the particles still waiting to
        // be visited.
        for (int i = PARTICLES.size() - 1; i >= 0; i--) {
            Particle particle = PARTICLES.get(i);

            particle.age++;
            // Age is raised before the check, so a particle with lifetime 20 is updated 20 times
            // and removed on the 21st call.
            if (particle.age > particle.lifetime) {
                PARTICLES.remove(i);
                continue;
            }

            // The previous position is saved before moving so that rendering can place the
            // particle between two tick positions.
            particle.prevPosX = particle.posX;
            particle.prevPosY = particle.posY;
            particle.prevPosZ = particle.posZ;

            if (!particle.stuck) {
                // Gravity is added before drag, so drag also scales that tick's gravity; for
                // example, debris at rest gets velY = -0.055 * 0.985 ≈ -0.0542.
                particle.velY -= particle.gravity;
                particle.velX *= particle.drag;
                particle.velY *= particle.drag;
                particle.velZ *= particle.drag;

                particle.posX += particle.velX;
                particle.posY += particle.velY;
                particle.posZ += particle.velZ;

                // Puing yang jatuh ke blok padat berhenti di tempat.
                if (particle.type == TYPE_DEBRIS && particle.velY < 0 && isInsideSolid(particle)) {
                    // A stuck particle stops moving for good but keeps ageing, growing and turning
                    // until it expires.
                    particle.stuck = true;
                    particle.velX = 0;
                    particle.velY = 0;
                    particle.velZ = 0;
                }
            }

            particle.size += particle.sizeGrowth;
            if (particle.size < 0.01f) {
                particle.size = 0.01f;
            }

            particle.rotation += particle.rotationSpeed;
        }
    }

    /** Hanya memeriksa blok di chunk yang sudah dimuat. */
    private static boolean isInsideSolid(Particle particle) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level, debris never sticks.
        if (minecraft.f_91073_ == null) {
            return false;
        }
        BlockPos pos = BlockPos.m_274561_(particle.posX, particle.posY, particle.posZ);
        // Shifting right by 4 turns block coordinates into 16-block chunk coordinates, for example
        // x = 37 gives 2 and x = -1 gives -1.
        if (minecraft.f_91073_.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
            return false;
        }
        return !minecraft.f_91073_.m_8055_(pos).m_60795_();
    }

    public static void render(PoseStack poseStack, Camera camera,
                              float partialTicks, MultiBufferSource bufferSource,
                              Function<ResourceLocation, RenderType> additiveQuads,
                              Function<ResourceLocation, RenderType> opaqueQuads,
                              boolean simplified) {
        // Returning here skips the pose stack work and leaves simplifiedRendering at its previous
        // value.
        if (PARTICLES.isEmpty()) {
            return;
        }

        simplifiedRendering = simplified;

        Vec3 cameraPos = camera.m_90583_();
        poseStack.m_85836_();
        // Offsets by the negated camera position so that particle positions can be given in world
        // coordinates; the call at the end of render balances the one before this line.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();

        // Smoke and debris use opaqueQuads and are drawn before fire, shock and sparks, which use
        // additiveQuads.
        renderBatch(PARTICLES, TYPE_SMOKE, SMOKE_TEXTURE, opaqueQuads, bufferSource, matrix, normalMatrix,
                cameraPos, partialTicks);
        renderBatch(PARTICLES, TYPE_DEBRIS, DEBRIS_TEXTURE, opaqueQuads, bufferSource, matrix, normalMatrix,
                cameraPos, partialTicks);
        renderBatch(PARTICLES, TYPE_FIRE, FIRE_TEXTURE, additiveQuads, bufferSource, matrix, normalMatrix,
                cameraPos, partialTicks);
        renderBatch(PARTICLES, TYPE_SHOCK, SHOCK_TEXTURE, additiveQuads, bufferSource, matrix, normalMatrix,
                cameraPos, partialTicks);
        renderBatch(PARTICLES, TYPE_SPARK, SPARK_TEXTURE, additiveQuads, bufferSource, matrix, normalMatrix,
                cameraPos, partialTicks);

        poseStack.m_85849_();
    }

    private static void renderBatch(List<Particle> particles, int type, ResourceLocation texture,
                                    Function<ResourceLocation, RenderType> layerSupplier,
                                    MultiBufferSource bufferSource, Matrix4f matrix,
                                    Matrix3f normalMatrix, Vec3 cameraPos, float partialTicks) {
        // The buffer is requested only when the first visible particle of this type appears, so
        // types with nothing to draw never ask for one.
        VertexConsumer consumer = null;
        for (Particle particle : particles) {
            if (particle.type != type) {
                continue;
            }
            // Example: age 10, lifetime 20 and partialTicks 0.5 give 10.5 / 21 = 0.5.
            float progress = (particle.age + partialTicks) / (particle.lifetime + 1.0f);
            if (progress >= 1.0f) {
                continue;
            }
            int[] color = colorFor(particle, progress);
            // Particles with alpha 2 or less are skipped before any vertex is written.
            if (color[3] <= 2) {
                continue;
            }
            if (consumer == null) {
                consumer = bufferSource.m_6299_(layerSupplier.apply(texture));
            }

            double renderX = Mth.m_14139_(partialTicks, particle.prevPosX, particle.posX);
            double renderY = Mth.m_14139_(partialTicks, particle.prevPosY, particle.posY);
            double renderZ = Mth.m_14139_(partialTicks, particle.prevPosZ, particle.posZ);
            // The size is pushed forward by the fraction of a tick, so growth looks smooth between
            // ticks.
            float particleSize = particle.size + particle.sizeGrowth * partialTicks;
            if (simplifiedRendering) {
                particleSize = Math.min(particleSize, particle.initialSize * 1.8f);
            }

            // The shock ring is drawn flat and level at its height instead of facing the camera.
            if (type == TYPE_SHOCK) {
                renderQuad(consumer, matrix, normalMatrix, renderX, renderY, renderZ, particleSize, color);
                continue;
            }

            float angle = particle.rotation + particle.rotationSpeed * partialTicks;
            renderOrientedQuad(consumer, matrix, normalMatrix, cameraPos, renderX, renderY, renderZ,
                    particleSize, angle, color);
        }
    }

    private static int[] colorFor(Particle particle, float progress) {
        if (simplifiedRendering) {
            return lowQualityColor(particle, progress);
        }
        return switch (particle.type) {
            case TYPE_FIRE -> {
                // Example: alpha 1 at progress 0.5 gives visibility 1 - 0.675 = 0.325, so green is
                // 143, blue is 45 and alpha is (int) (255 * 0.25 * 1.25) = 79; fire shifts from
                // yellow-white toward red as it fades.
                float visibility = Mth.m_14036_(particle.alpha * (1 - progress * 1.35f), 0, 1);
                yield new int[] {
                    255,
                    (int) (90 + 165 * visibility),
                    Math.min(255, (int) (25 + 190 * visibility * visibility)),
                    Mth.m_14045_((int) (255 * (1 - progress) * (1 - progress) * 1.25f), 0, 255)
                };
            }
            case TYPE_SHOCK -> {
                float t = 1 - progress;
                yield new int[] { 255, 240, 210, Mth.m_14045_((int) (200 * t * t), 0, 255) };
            }
            case TYPE_SPARK -> {
                float t = 1 - progress;
                yield new int[] { 255, (int) (170 + 85 * t), (int) (60 + 120 * t), Mth.m_14045_((int) (255 * t * t), 0, 255) };
            }
            case TYPE_DEBRIS -> {
                // Debris stays fully opaque until 80% of its life and then fades; for example,
                // progress 0.9 gives a value of 127.
                int shade = progress > 0.8f ? (int) (255 * (1 - progress) / 0.2f) : 255;
                yield new int[] { 86, 76, 64, Mth.m_14045_(shade, 0, 255) };
            }
            default -> {
                // The default branch serves smoke. Its grey starts at 54 and brightens to 150 by
                // about 45% of its life, and its alpha rises over the first 12% and then falls;
                // for example, progress 0.06 gives base 66 and alpha 92.
                int base = (int) (150 - 96 * Mth.m_14036_(1 - progress * 2.2f, 0, 1));
                int alpha = (int) (185 * Mth.m_14036_(progress < 0.12f ? progress / 0.12f : 1 - (progress - 0.12f) / 0.88f, 0, 1));
                yield new int[] { base, (int) (base * 0.97f), (int) (base * 0.93f), Mth.m_14045_(alpha, 0, 255) };
            }
        };
    }

    /** Mode sederhana: hanya kanal hijau, memudar setelah 60% dari masa tampil tiap jenis. */
    private static int[] lowQualityColor(Particle particle, float progress) {
        // visible is the share of the lifetime that is drawn at all; for example, smoke at
        // progress 0.24 with visible 0.3 has fraction 0.8 and alpha (int) (255 * 0.5) = 127.
        float brightness;
        float visible;
        switch (particle.type) {
            case TYPE_FIRE, TYPE_SPARK -> {
                brightness = 1.0f;
                visible = 1.0f;
            }
            case TYPE_DEBRIS -> {
                brightness = 0.62f;
                visible = 0.55f;
            }
            case TYPE_SHOCK -> {
                brightness = 0.95f;
                visible = 1.0f;
            }
            default -> {
                // Smoke brightness drops from 0.85 as it ages and never goes below 0.35.
                brightness = Mth.m_14036_(0.85f - progress * 1.4f, 0.35f, 1.0f);
                visible = 0.3f;
            }
        }

        if (progress >= visible) {
            // Alpha 0 makes renderBatch skip the particle.
            return new int[] { 0, 0, 0, 0 };
        }

        float fraction = progress / visible;
        int alpha = fraction > 0.6f ? (int) (255 * (1 - (fraction - 0.6f) / 0.4f)) : 255;
        return new int[] {
            0,
            Mth.m_14045_((int) (255 * brightness), 0, 255),
            0,
            Mth.m_14045_(alpha, 0, 255)
        };
    }

    private static void renderOrientedQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
                                           Vec3 cameraPos, double x, double y, double z, float size,
                                           float rotation, int[] color) {
        Vec3 center = new Vec3(x, y, z);
        Vec3 toCamera = cameraPos.m_82546_(center);
        // A particle at the camera's own position has no direction to face the camera, so it is
        // not drawn.
        if (toCamera.m_82556_() < 1.0e-6) {
            return;
        }

        Vec3 forward = toCamera.m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) {
            // When the side vector comes out near zero, the fixed vector (1, 0, 0) is used so the
            // quad still gets a basis.
            side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();

        double radians = Math.toRadians(rotation);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // The side and up vectors are mixed with the cosine and sine of the rotation angle, which
        // turns the quad in its own plane; each vector is then scaled to the size, so the quad is
        // 2 * size across.
        Vec3 right = side.m_82490_(cosine).m_82549_(up.m_82490_(sine)).m_82490_(size);
        Vec3 upVector = side.m_82490_(-sine).m_82549_(up.m_82490_(cosine)).m_82490_(size);

        Vec3 topLeft = center.m_82546_(right).m_82546_(upVector);
        Vec3 bottomLeft = center.m_82546_(right).m_82549_(upVector);
        Vec3 bottomRight = center.m_82549_(right).m_82549_(upVector);
        Vec3 topRight = center.m_82549_(right).m_82546_(upVector);
        renderQuadCorners(consumer, matrix, normalMatrix, topLeft, bottomLeft, bottomRight, topRight, color);
    }

    private static void renderQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
                                   double x, double y, double z, float size, int[] color) {
        // Lays the quad flat at height y, reaching size blocks on each side of the centre along
        // both horizontal axes.
        renderQuadCorners(consumer, matrix, normalMatrix,
                new Vec3(x - size, y, z - size),
                new Vec3(x - size, y, z + size),
                new Vec3(x + size, y, z + size),
                new Vec3(x + size, y, z - size), color);
    }

    private static void renderQuadCorners(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
                                          Vec3 topLeft, Vec3 bottomLeft, Vec3 bottomRight, Vec3 topRight,
                                          int[] color) {
        // The UV corners (0,0), (0,1), (1,1) and (1,0) map the whole texture once onto each quad,
        // in the same corner order as the positions.
        addVertex(consumer, matrix, normalMatrix, topLeft, 0, 0, color);
        addVertex(consumer, matrix, normalMatrix, bottomLeft, 0, 1, color);
        addVertex(consumer, matrix, normalMatrix, bottomRight, 1, 1, color);
        addVertex(consumer, matrix, normalMatrix, topRight, 1, 0, color);
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
                                  Vec3 position, float u, float v, int[] color) {
        // All four vertices get the same colour, a fixed light value and the normal (0, 1, 0)
        // passed with normalMatrix, whatever the quad's orientation.
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(color[0], color[1], color[2], color[3])
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, 0, 1, 0)
                .m_5752_();
    }

    /**
     * Holds the mutable state of one particle. The prevPos fields keep the position from the
     * previous tick for rendering, age counts up toward lifetime, and stuck is set only for debris
     * that lands inside a block.
     */
    static final class Particle {
        int type;
        double posX;
        double posY;
        double posZ;
        double prevPosX;
        double prevPosY;
        double prevPosZ;
        double velX;
        double velY;
        double velZ;
        float size;
        float initialSize;
        float sizeGrowth;
        float rotation;
        float rotationSpeed;
        int age;
        int lifetime;
        float drag;
        float gravity;
        float alpha;
        boolean stuck;
    }
}
