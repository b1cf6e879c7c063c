/*
 * Runs its own particle list for explosions. spawnExplosion appends a burst of fire, spark,
 * debris, smoke and shock particles to one shared static list, tick advances and expires them once
 * per game tick, and render draws them each frame. Rendering interpolates between the position
 * saved before the last tick and the current one using partialTick, so tick must run between
 * renders for motion to stay continuous. render also sets the static simple-mode flag that
 * renderBatch and getColor read for the rest of that call. Nothing here synchronizes the list or
 * RANDOM, so all calls must come from one thread.
 */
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ExplosionParticles {

    private static final String NAMESPACE = "ac130";
    private static final ResourceLocation FIRE_TEXTURE = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/entity/fx/fire.png");
    private static final ResourceLocation SMOKE_TEXTURE = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/entity/fx/smoke.png");
    private static final ResourceLocation SPARK_TEXTURE = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/entity/fx/spark.png");
    private static final ResourceLocation SHOCK_TEXTURE = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/entity/fx/shock.png");
    private static final ResourceLocation DEBRIS_TEXTURE = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "textures/entity/fx/debris.png");

    private static final Random RANDOM = new Random();
    /**
     * Set at the start of each non-empty render call and read by renderBatch and getColor during
     * that call.
     */
    private static boolean useSimpleRender;

    private static final List<Particle> particles = new ArrayList<>();
    /**
     * Soft cap: spawnExplosion checks it once before a burst, so the list can exceed it by up to
     * one burst's particle count.
     */
    private static final int MAX_PARTICLES = 3000;

    private static final int TYPE_FIRE = 0;
    private static final int TYPE_SMOKE = 1;
    private static final int TYPE_SPARK = 2;
    private static final int TYPE_DEBRIS = 3;
    private static final int TYPE_SHOCK = 4;

    private ExplosionParticles() {
    }

    public static void clear() {
        particles.clear();
    }

    public static int count() {
        return particles.size();
    }

    /**
     * A scale below 0.3 is raised to 0.3. At scale 1 one call adds 138 particles: the shock and
     * the core, 16 fire, 44 sparks, 26 debris, 30 rising smoke and 20 ground smoke. The shock,
     * debris and ground smoke start from dropY, while the rest start from center.y.
     */
    public static void spawnExplosion(Vec3 center, float scale, double dropY) {
        if (particles.size() > MAX_PARTICLES) {
            return;
        }
        float s = Math.max(0.3f, scale);
        double groundX = center.x;
        double groundZ = center.z;

        // Drawn as a flat horizontal square just above the ground. At s = 1 it grows 1.5 per tick
        // over a 14-tick life.
        Particle shock = spawnParticle(groundX, dropY + 0.15d, groundZ, TYPE_SHOCK);
        shock.size = 1.2f * s;
        shock.sizeGrowth = 1.5f * s;
        shock.lifetime = (int) (10 + 4 * s);
        addParticle(shock);

        // Short-lived bright core: at s = 1 it lives (int)(4 + 2) = 6 ticks.
        Particle core = spawnParticle(center.x, center.y + 0.4d * s, center.z, TYPE_FIRE);
        core.size = 2.2f * s;
        core.sizeGrowth = 0.55f * s;
        core.lifetime = (int) (4 + 2 * s);
        core.alpha = 1f;
        addParticle(core);

        int fireCount = (int) (7 + 9 * s);
        for (int i = 0; i < fireCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.10d + RANDOM.nextDouble() * 0.22d) * s;
            Particle p = spawnParticle(center.x + dir.x * 0.3d * s, center.y + 0.35d * s + dir.y * 0.25d * s,
                    center.z + dir.z * 0.3d * s, TYPE_FIRE);
            p.velX = dir.x * speed;
            // Vertical speed is cut to 70% and given a small upward bias, so the fire drifts
            // slightly upward.
            p.velY = dir.y * speed * 0.7d + 0.03d * s;
            p.velZ = dir.z * speed;
            p.size = (0.9f + RANDOM.nextFloat() * 1.1f) * s;
            p.sizeGrowth = 0.10f * s;
            p.lifetime = (int) (11 + RANDOM.nextInt(8) + 3 * s);
            p.drag = 0.86f;
            p.alpha = 0.75f + RANDOM.nextFloat() * 0.25f;
            addParticle(p);
        }

        int sparkCount = (int) (18 + 26 * s);
        for (int i = 0; i < sparkCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.35d + RANDOM.nextDouble() * 0.75d) * s;
            Particle p = spawnParticle(center.x, center.y + 0.3d * s, center.z, TYPE_SPARK);
            p.velX = dir.x * speed;
            // abs makes every spark's initial vertical speed upward; gravity of 0.035 per tick
            // later pulls it down.
            p.velY = Math.abs(dir.y) * speed * 0.9d + 0.12d * s;
            p.velZ = dir.z * speed;
            p.size = (0.12f + RANDOM.nextFloat() * 0.16f) * s;
            // Negative growth shrinks sparks; tick keeps the size from dropping under 0.01.
            p.sizeGrowth = -0.004f;
            p.lifetime = 20 + RANDOM.nextInt(24);
            p.drag = 0.94f;
            p.gravity = 0.035f;
            p.alpha = 1f;
            addParticle(p);
        }

        int debrisCount = (int) (10 + 16 * s);
        for (int i = 0; i < debrisCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.22d + RANDOM.nextDouble() * 0.50d) * s;
            // Debris launches from ground level and is the only type that tick tests against
            // blocks.
            Particle p = spawnParticle(center.x, dropY + 0.3d, center.z, TYPE_DEBRIS);
            p.velX = dir.x * speed;
            p.velY = Math.abs(dir.y) * speed * 1.5d + 0.22d * s;
            p.velZ = dir.z * speed;
            p.size = (0.18f + RANDOM.nextFloat() * 0.32f) * s;
            p.lifetime = 30 + RANDOM.nextInt(30);
            p.drag = 0.985f;
            p.gravity = 0.055f;
            // Spin in degrees per tick, between -11 and +11.
            p.angleSpeed = (RANDOM.nextFloat() - 0.5f) * 22f;
            addParticle(p);
        }

        int smokeCount = (int) (12 + 18 * s);
        for (int i = 0; i < smokeCount; i++) {
            Vec3 dir = randomDirection();
            double speed = (0.05d + RANDOM.nextDouble() * 0.16d) * s;
            Particle p = spawnParticle(center.x + dir.x * 0.5d * s, center.y + 0.5d * s + RANDOM.nextDouble() * 0.6d * s,
                    center.z + dir.z * 0.5d * s, TYPE_SMOKE);
            p.velX = dir.x * speed;
            // Rising smoke only gets upward vertical speed; its sideways drift comes from dir.x
            // and dir.z.
            p.velY = 0.035d * s + RANDOM.nextDouble() * 0.045d * s;
            p.velZ = dir.z * speed;
            p.size = (1.1f + RANDOM.nextFloat() * 1.3f) * s;
            p.sizeGrowth = (0.055f + RANDOM.nextFloat() * 0.05f) * s;
            p.lifetime = (int) (60 + RANDOM.nextInt(45) + 12 * s);
            p.drag = 0.93f;
            p.angle = RANDOM.nextFloat() * 360f;
            p.angleSpeed = (RANDOM.nextFloat() - 0.5f) * 1.6f;
            addParticle(p);
        }

        int groundSmoke = (int) (8 + 12 * s);
        for (int i = 0; i < groundSmoke; i++) {
            // Ground smoke spreads radially in the horizontal plane, forming a ring that expands
            // from the impact point.
            double angle = RANDOM.nextDouble() * Math.PI * 2d;
            double speed = (0.18d + RANDOM.nextDouble() * 0.30d) * s;
            Particle p = spawnParticle(groundX, dropY + 0.25d, groundZ, TYPE_SMOKE);
            p.velX = Math.cos(angle) * speed;
            p.velY = 0.012d * s;
            p.velZ = Math.sin(angle) * speed;
            p.size = (0.9f + RANDOM.nextFloat() * 0.9f) * s;
            p.sizeGrowth = (0.075f + RANDOM.nextFloat() * 0.05f) * s;
            p.lifetime = (int) (50 + RANDOM.nextInt(35) + 10 * s);
            p.drag = 0.90f;
            p.angle = RANDOM.nextFloat() * 360f;
            p.angleSpeed = (RANDOM.nextFloat() - 0.5f) * 1.2f;
            addParticle(p);
        }
    }

    /**
     * Must be called after size is final, because initialSize is the baseline that simple mode
     * uses to cap growth at 1.8 times.
     */
    private static void addParticle(Particle particle) {
        particle.initialSize = particle.size;
        particles.add(particle);
    }

    /**
     * prev positions start equal to the current ones, so the first interpolated frame does not
     * lerp from the origin. The defaults are a 20-tick lifetime, drag 1 (no slowdown), full alpha,
     * and zero gravity, growth and spin.
     */
    private static Particle spawnParticle(double x, double y, double z, int type) {
        Particle p = new Particle();
        p.type = type;
        p.posX = x;
        p.prevPosX = x;
        p.posY = y;
        p.prevPosY = y;
        p.posZ = z;
        p.prevPosZ = z;
        p.lifetime = 20;
        p.drag = 1f;
        p.alpha = 1f;
        return p;
    }

    /**
     * Returns a uniform point on the unit sphere: a uniform height y in [-1, 1] and a uniform
     * angle around the vertical axis, scaled by the ring radius sqrt(1 - y^2).
     */
    private static Vec3 randomDirection() {
        double theta = RANDOM.nextDouble() * Math.PI * 2d;
        double y = RANDOM.nextDouble() * 2d - 1d;
        double r = Math.sqrt(1d - y * y);
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r);
    }

    public static void tick() {
        // Walks backwards, so removing index i never shifts an element that has not been visited
        // yet.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.age++;
            // Age is bumped first, so a particle with lifetime 20 is updated at ages 1 to 20 and
            // removed on the tick it reaches 21.
            if (p.age > p.lifetime) {
                particles.remove(i);
                continue;
            }
            // Saved before moving so render can lerp from the last tick's position. Stuck
            // particles copy the same value each tick and stay still.
            p.prevPosX = p.posX;
            p.prevPosY = p.posY;
            p.prevPosZ = p.posZ;
            if (!p.stuck) {
                // Gravity is subtracted before drag, so drag also scales that tick's fall. With
                // drag 0.94, a spark keeps about 54% of its horizontal speed after 10 ticks.
                p.velY -= p.gravity;
                p.velX *= p.drag;
                p.velY *= p.drag;
                p.velZ *= p.drag;
                p.posX += p.velX;
                p.posY += p.velY;
                p.posZ += p.velZ;

                // Only debris moving downward is tested, so a piece moving upward is not stopped.
                // Once stuck, a piece stops moving but still ages, grows and spins.
                if (p.type == TYPE_DEBRIS && p.velY < 0 && isInsideBlock(p)) {
                    p.stuck = true;
                    p.velX = 0;
                    p.velY = 0;
                    p.velZ = 0;
                }
            }
            p.size += p.sizeGrowth;
            if (p.size < 0.01f) {
                p.size = 0.01f;
            }
            p.angle += p.angleSpeed;
        }
    }

    /**
     * Reports no collision when no level is loaded or the chunk holding the point is not loaded,
     * so getBlockState is only asked about loaded chunks. Shifting right by 4 turns a block
     * coordinate into its 16-block chunk coordinate, negatives included (-1 gives chunk -1).
     */
    private static boolean isInsideBlock(Particle p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        BlockPos pos = BlockPos.containing(p.posX, p.posY, p.posZ);
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        if (mc.level.getChunkSource().getChunkNow(cx, cz) == null) return false;
        BlockState state = mc.level.getBlockState(pos);
        // Any non-air state counts, whatever its collision shape.
        return !state.isAir();
    }

    public static void render(PoseStack poseStack, Camera camera, float partialTick,
            MultiBufferSource bufferSource,
            Function<ResourceLocation, RenderType> fullBright,
            Function<ResourceLocation, RenderType> translucent,
            boolean simpleMode) {
        // An empty list returns before the pose stack is touched.
        if (particles.isEmpty()) {
            return;
        }
        useSimpleRender = simpleMode;
        Vec3 camPos = camera.getPosition();

        poseStack.pushPose();
        // Vertices are built in world coordinates, so shifting by the camera position makes them
        // camera-relative for the pose matrix captured below.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        PoseStack.Pose pose = poseStack.last();
        Matrix4f poseMatrix = pose.pose();
        PoseStack.Pose normalMatrix = pose;

        // Smoke and debris use the translucent render type; fire, shock and sparks use the
        // full-bright one. Each batch asks for a buffer only if it has a visible particle.
        renderBatch(particles, TYPE_SMOKE, SMOKE_TEXTURE, translucent, bufferSource, poseMatrix, normalMatrix, camPos,
                partialTick);
        renderBatch(particles, TYPE_DEBRIS, DEBRIS_TEXTURE, translucent, bufferSource, poseMatrix, normalMatrix, camPos,
                partialTick);
        renderBatch(particles, TYPE_FIRE, FIRE_TEXTURE, fullBright, bufferSource, poseMatrix, normalMatrix, camPos,
                partialTick);
        renderBatch(particles, TYPE_SHOCK, SHOCK_TEXTURE, fullBright, bufferSource, poseMatrix, normalMatrix, camPos,
                partialTick);
        renderBatch(particles, TYPE_SPARK, SPARK_TEXTURE, fullBright, bufferSource, poseMatrix, normalMatrix, camPos,
                partialTick);

        poseStack.popPose();
    }

    private static void renderBatch(List<Particle> list, int type, ResourceLocation texture,
            Function<ResourceLocation, RenderType> renderTypeFactory,
            MultiBufferSource bufferSource,
            Matrix4f poseMatrix,
            PoseStack.Pose normalMatrix,
            Vec3 camPos,
            float partialTick) {
        VertexConsumer vc = null;
        for (Particle p : list) {
            if (p.type != type) {
                continue;
            }
            // Fraction of life at render time: age 5 at partialTick 0.5 with lifetime 9 gives 5.5
            // / 10 = 0.55. Dividing by lifetime + 1 keeps this under 1 for any particle that tick
            // has not yet removed.
            float lifeProgress = (p.age + partialTick) / (p.lifetime + 1f);
            if (lifeProgress >= 1f) {
                continue;
            }

            // Index 3 is alpha; particles with alpha 2 or less are skipped without touching the
            // buffer.
            int[] argb = getColor(p, lifeProgress);
            if (argb[3] <= 2) {
                continue;
            }
            // The buffer is fetched lazily, so a type with no visible particles requests no render
            // type.
            if (vc == null) {
                vc = bufferSource.getBuffer(renderTypeFactory.apply(texture));
            }

            double x = Mth.lerp(partialTick, p.prevPosX, p.posX);
            double y = Mth.lerp(partialTick, p.prevPosY, p.posY);
            double z = Mth.lerp(partialTick, p.prevPosZ, p.posZ);
            // Size is extended past the post-tick value by a fraction of one more tick's growth,
            // whereas position is interpolated between ticks.
            float size = p.size + p.sizeGrowth * partialTick;
            if (useSimpleRender) {
                // Simple mode caps size at 1.8 times the spawn size, so long-lived smoke stops
                // growing there.
                size = Math.min(size, p.initialSize * 1.8f);
            }
            // The shock lies flat and ignores rotation; every other type faces the camera and
            // spins.
            if (type == TYPE_SHOCK) {
                renderSquare(vc, poseMatrix, normalMatrix, x, y, z, size, argb);
            } else {
                float renderAngle = p.angle + p.angleSpeed * partialTick;
                renderBillboard(vc, poseMatrix, normalMatrix, camPos, x, y, z, size, renderAngle, argb);
            }
        }
    }

    /**
     * Returns {red, green, blue, alpha}, each 0 to 255, in the order addVertex passes them to
     * setColor.
     */
    private static int[] getColor(Particle p, float lifeProgress) {
        if (useSimpleRender) {
            return getSimpleColor(p, lifeProgress);
        }
        switch (p.type) {
            case TYPE_FIRE -> {
                // With alpha 1 at lifeProgress 0.2, hotness is 0.73, giving green 210, blue 126
                // and alpha (int)(255 * 0.64 * 1.25) = 204. Hotness reaches 0 after about 74% of
                // life, leaving green 90 and blue 25.
                float hotness = Mth.clamp(p.alpha * (1f - lifeProgress * 1.35f), 0f, 1f);
                int g = (int) (90 + 165 * hotness);
                int b = Math.min(255, (int) (25 + 190 * hotness * hotness));
                int a = Mth.clamp((int) (255 * (1f - lifeProgress) * (1f - lifeProgress) * 1.25f), 0, 255);
                return new int[] { 255, g, b, a };
            }
            // Sparks lose green and blue as they age, going from (255, 255, 180) to (255, 170,
            // 60), while alpha falls with the square of the life remaining.
            case TYPE_SPARK -> {
                float inverse = 1f - lifeProgress;
                int r = 255;
                int g = (int) (170 + 85 * inverse);
                int b = (int) (60 + 120 * inverse);
                int a = Mth.clamp((int) (255 * inverse * inverse), 0, 255);
                return new int[] { r, g, b, a };
            }
            case TYPE_DEBRIS -> {
                // Debris stays opaque for 80% of its life, then fades linearly: at 0.9, alpha is
                // (int)(255 * 0.1 / 0.2) = 127.
                int a = lifeProgress > 0.8f ? (int) (255 * (1f - lifeProgress) / 0.2f) : 255;
                return new int[] { 86, 76, 64, Mth.clamp(a, 0, 255) };
            }
            case TYPE_SHOCK -> {
                float inverse = 1f - lifeProgress;
                // Peak alpha is 200 rather than 255, and it falls with the square of the life
                // remaining.
                int a = Mth.clamp((int) (200 * inverse * inverse), 0, 255);
                return new int[] { 255, 240, 210, a };
            }
            default -> {
                // Smoke, the default case, lightens from grey 54 at spawn to 150 once lifeProgress
                // passes about 0.45. Alpha rises over the first 12% of life to 185, then falls
                // linearly to 0 at the end.
                float fade = lifeProgress;
                int base = (int) (150 - 96 * Mth.clamp(1f - fade * 2.2f, 0f, 1f));
                float fadeIn = Mth.clamp(fade < 0.12f ? fade / 0.12f : 1f - (fade - 0.12f) / 0.88f, 0f, 1f);
                int a = (int) (185 * fadeIn);
                return new int[] { base, (int) (base * 0.97f), (int) (base * 0.93f), Mth.clamp(a, 0, 255) };
            }
        }
    }

    /**
     * Simple mode draws every type as a shade of green: red and blue are 0 and green is 255 times
     * life. Each type has a visibleEnd after which it is fully transparent, and alpha stays full
     * for the first 60% of that window, then falls linearly. For debris (visibleEnd 0.55) at
     * lifeProgress 0.44, fade is 0.8 and alpha is (int)(255 * 0.5) = 127.
     */
    private static int[] getSimpleColor(Particle p, float lifeProgress) {
        float life;
        float visibleEnd;
        switch (p.type) {
            case TYPE_FIRE, TYPE_SPARK -> {
                life = 1f;
                visibleEnd = 1f;
            }
            case TYPE_DEBRIS -> {
                life = 0.62f;
                visibleEnd = 0.55f;
            }
            case TYPE_SHOCK -> {
                life = 0.95f;
                visibleEnd = 1f;
            }
            default -> {
                // Smoke's green shade darkens from 0.85 with age but never goes below 0.35, and
                // the particle disappears at 30% of its life.
                life = Mth.clamp(0.85f - lifeProgress * 1.4f, 0.35f, 1f);
                visibleEnd = 0.30f;
            }
        }
        if (lifeProgress >= visibleEnd) {
            return new int[] { 0, 0, 0, 0 };
        }
        float fade = lifeProgress / visibleEnd;
        int alpha = fade > 0.6f ? (int) (255 * (1f - (fade - 0.6f) / 0.4f)) : 255;
        return new int[] { 0, Mth.clamp((int) (255 * life), 0, 255), 0, Mth.clamp(alpha, 0, 255) };
    }

    private static void renderBillboard(VertexConsumer vertexConsumer, Matrix4f poseMatrix,
            PoseStack.Pose normalMatrix, Vec3 camPos,
            double x, double y, double z, float size, float angle, int[] argb) {
        Vec3 particlePos = new Vec3(x, y, z);
        Vec3 toCam = camPos.subtract(particlePos);
        // A camera exactly at the particle gives no facing direction, so the particle is skipped.
        if (toCam.lengthSqr() < 1.0e-6d) {
            return;
        }
        Vec3 forward = toCam.normalize();
        // Crossing with world up gives a horizontal right axis. Looking straight up or down makes
        // that cross product zero, so the world X axis is used instead.
        Vec3 right = forward.cross(new Vec3(0d, 1d, 0d));
        if (right.lengthSqr() < 1.0e-6d) {
            right = new Vec3(1d, 0d, 0d);
        }
        right = right.normalize();
        // forward × right is perpendicular to both, which completes a camera-facing basis.
        Vec3 up = forward.cross(right).normalize();

        double rad = Math.toRadians(angle);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);

        // Rotates the two half-axes within the billboard plane by angle degrees and scales them by
        // size, so the quad is 2 * size across.
        Vec3 u = right.scale(cos).add(up.scale(sin)).scale(size);
        Vec3 v = right.scale(-sin).add(up.scale(cos)).scale(size);

        // Corners run around the square in order, matching the UV order in renderQuad.
        Vec3 p0 = particlePos.subtract(u).subtract(v);
        Vec3 p1 = particlePos.subtract(u).add(v);
        Vec3 p2 = particlePos.add(u).add(v);
        Vec3 p3 = particlePos.add(u).subtract(v);

        renderQuad(vertexConsumer, poseMatrix, normalMatrix, p0, p1, p2, p3, argb);
    }

    /**
     * Draws a horizontal square in the XZ plane at height y, 2 * size on a side, with no rotation.
     */
    private static void renderSquare(VertexConsumer vertexConsumer, Matrix4f poseMatrix,
            PoseStack.Pose normalMatrix,
            double x, double y, double z, float size, int[] argb) {
        float s = size;
        Vec3 p0 = new Vec3(x - s, y, z - s);
        Vec3 p1 = new Vec3(x - s, y, z + s);
        Vec3 p2 = new Vec3(x + s, y, z + s);
        Vec3 p3 = new Vec3(x + s, y, z - s);
        renderQuad(vertexConsumer, poseMatrix, normalMatrix, p0, p1, p2, p3, argb);
    }

    private static void renderQuad(VertexConsumer vertexConsumer, Matrix4f poseMatrix,
            PoseStack.Pose normalMatrix,
            Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int[] argb) {
        // Maps the texture's full 0 to 1 UV range onto the four corners.
        addVertex(vertexConsumer, poseMatrix, normalMatrix, p0, 0f, 0f, argb);
        addVertex(vertexConsumer, poseMatrix, normalMatrix, p1, 0f, 1f, argb);
        addVertex(vertexConsumer, poseMatrix, normalMatrix, p2, 1f, 1f, argb);
        addVertex(vertexConsumer, poseMatrix, normalMatrix, p3, 1f, 0f, argb);
    }

    private static void addVertex(VertexConsumer vertexConsumer, Matrix4f poseMatrix,
            PoseStack.Pose normalMatrix,
            Vec3 pos, float u, float v, int[] argb) {
        // 0xF000F0 is the maximum packed block and sky light, so brightness does not depend on the
        // surrounding light. The normal is fixed pointing straight up.
        vertexConsumer.addVertex(poseMatrix, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(argb[0], argb[1], argb[2], argb[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(normalMatrix, 0f, 1f, 0f);
    }

    /**
     * Mutable per-particle state: tick writes it each game tick and renderBatch reads it each
     * frame. stuck is only ever set for debris, and alpha is read only by the fire colour.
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
        float angle;
        float angleSpeed;
        int age;
        int lifetime;
        float drag;
        float gravity;
        float alpha;
        boolean stuck;
    }
}
