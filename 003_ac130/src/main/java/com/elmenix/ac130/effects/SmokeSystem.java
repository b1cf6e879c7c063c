/*
 * Holds a short list of smoke puffs that live for a number of ticks. Each frame it converts them
 * into a flat float array and an inverted matrix for a smoke shader. spawn appends puffs and caps
 * the list at twice MAX_VISIBLE by dropping the oldest, and tick ages and expires them.
 * buildMarkers, which only writes markers while CameraOverride is active, grows each puff's radius
 * over its life, projects it with CameraOverride's matrix, fades its alpha, and packs up to
 * MAX_VISIBLE markers. getMarkerData and getViewMatrix hand out the same shared instances that the
 * latest buildMarkers filled.
 */
package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side smoke puffs, projected to screen space for the smoke shader.
 *
 * Several puffs can be live at once; only the first {@link #MAX_VISIBLE} that pass
 * the visibility checks are written to the marker data each frame.
 */
public final class SmokeSystem {
    /** Max puffs written per frame. */
    public static final int MAX_VISIBLE = 4;
    /** x,y,z,radius, screenX,screenY,screenSize,alpha, scrollSpeed,phase,0,0 */
    public static final int FLOATS_PER_MARKER = 12;

    /** Base opacity scale. */
    private static final float ALPHA_SCALE = 0.016f;
    /** Billboards thinner than this (screen units) are dropped. */
    private static final float MIN_DELTA = 0.012f;

    private static final List<Puff> puffs = new ArrayList<>();
    private static final Random random = new Random();
    private static final Matrix4f viewProjection = new Matrix4f();
    /**
     * Fixed at 4 × 12 = 48 floats.
     */
    private static final float[] markerData = new float[MAX_VISIBLE * FLOATS_PER_MARKER];

    private SmokeSystem() {}

    public static void spawn(Vec3 center, float radius) {
        // The cap is 8 puffs; index 0 is the oldest because new puffs are appended.
        if (puffs.size() >= MAX_VISIBLE * 2) {
            puffs.remove(0);
        }
        Puff puff = new Puff();
        puff.posX = center.f_82479_;
        puff.posY = center.f_82480_;
        puff.posZ = center.f_82481_;
        // For radius 2 the final world radius is 22 and the lifetime is (int)(12 + 8) = 20 ticks.
        puff.radius = 11f * radius;
        puff.lifetime = (int) (12f + 4f * radius);
        puff.angle = (float) (random.nextDouble() * Math.PI * 2);
        puffs.add(puff);
    }

    public static void tick() {
        // Walking backwards keeps indices of unvisited puffs valid when one is removed.
        for (int i = puffs.size() - 1; i >= 0; i--) {
            Puff puff = puffs.get(i);
            puff.age++;
            // A puff spawned at age 0 is removed on the lifetime+1-th tick, when its age first
            // exceeds its lifetime.
            if (puff.age > puff.lifetime) {
                puffs.remove(i);
            }
        }
    }

    public static void clear() {
        puffs.clear();
    }

    public static boolean isEmpty() {
        return puffs.isEmpty();
    }

    public static Matrix4f getViewMatrix() {
        return viewProjection;
    }

    public static float[] getMarkerData() {
        return markerData;
    }

    /**
     * Projects up to {@link #MAX_VISIBLE} puffs to screen space for this frame and
     * returns how many markers were written.
     */
    public static int buildMarkers(float partialTick) {
        // Zeroing every call leaves unused slots at zero for the shader and wipes markers from the
        // previous frame.
        Arrays.fill(markerData, 0f);
        if (puffs.isEmpty() || !CameraOverride.isActive()) return 0;

        Matrix4f matrix = CameraOverride.getViewMatrix();
        Vec3 camera = CameraOverride.getCameraPosition();
        int count = 0;

        for (Puff puff : puffs) {
            if (count >= MAX_VISIBLE) break;

            // For age 10, partialTick 0.5 and lifetime 20, progress is 10.5 / 21 = 0.5.
            float progress = Mth.m_14036_((puff.age + partialTick) / (puff.lifetime + 1f), 0f, 1f);
            // With radius 22 and progress 0.5, 0.5^0.4 ≈ 0.758, giving about 16.7 world units.
            double worldRadius = puff.radius * Math.pow(progress, 0.4); // world units, grows then plateaus
            if (worldRadius < 0.05) continue;

            double dx = puff.posX - camera.f_82479_;
            double dy = puff.posY - camera.f_82480_;
            double dz = puff.posZ - camera.f_82481_;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < 0.001 || distance <= worldRadius) continue; // camera inside radius, can't draw

            Vec3 center = new Vec3(puff.posX, puff.posY, puff.posZ);
            Vec3 cameraDirection = new Vec3(dx / distance, dy / distance, dz / distance);
            // Crossing with world up fails when the view is nearly vertical, so the x axis is used
            // instead; crossing the result back with the view direction gives a unit vector that
            // is perpendicular to the view and, for the up case, lies in the plane of up and the
            // view direction.
            Vec3 perpendicular = cameraDirection.m_82537_(new Vec3(0, 1, 0));
            if (perpendicular.m_82556_() < 1e-6) {
                perpendicular = cameraDirection.m_82537_(new Vec3(1, 0, 0));
            }
            perpendicular = perpendicular.m_82541_().m_82537_(cameraDirection).m_82541_();

            // project center and perpendicular-edge to derive the screen-space radius
            float[] centerProjection = projectToScreen(matrix, camera, center);
            float[] edgeProjection = projectToScreen(matrix, camera, center.m_82549_(perpendicular.m_82490_(worldRadius)));
            if (centerProjection == null || edgeProjection == null) continue;

            // Only the vertical screen difference is used, in 0..1 viewport units, so the edge
            // offset is taken along the screen-upward perpendicular built above.
            float delta = Math.abs(edgeProjection[1] - centerProjection[1]);
            if (delta < MIN_DELTA) continue; // too thin on screen
            float factor = 1f - progress;
            // With progress 0.5 and delta 0.06, alpha is 0.016 × 0.25 × 0.5 = 0.002.
            float alpha = ALPHA_SCALE * (factor * factor)
                    * Mth.m_14036_(delta / 0.12f, 0.2f, 1f);
            if (alpha < 1e-4f) continue;
            // The larger of a size that grows with progress and one that grows as the on-screen
            // radius shrinks.
            float screenSize = (float) Math.max(
                    worldRadius * (0.045 + 0.16 * progress),
                    0.004 * (worldRadius / Math.max(delta, 1e-4f)));

            float scroll = 0.014f + 0.026f * progress;

            int base = count * FLOATS_PER_MARKER;
            // Positions are stored relative to the camera; slots 10 and 11 stay zero from the fill
            // above.
            markerData[base] = (float) dx;
            markerData[base + 1] = (float) dy;
            markerData[base + 2] = (float) dz;
            markerData[base + 3] = (float) worldRadius;
            markerData[base + 4] = centerProjection[0];
            markerData[base + 5] = centerProjection[1];
            markerData[base + 6] = screenSize;
            markerData[base + 7] = alpha;
            markerData[base + 8] = scroll;
            markerData[base + 9] = puff.angle;
            count++;
        }

        if (count > 0) {
            // The inverse is only recomputed when at least one marker was written; otherwise the
            // matrix keeps its previous value.
            viewProjection.set(matrix).invert();
        }
        return count;
    }

    /** @return {screenX, screenY} in 0..1 viewport space, or null when behind the camera. */
    private static float[] projectToScreen(Matrix4f matrix, Vec3 camera, Vec3 world) {
        Vector4f clip = new Vector4f(
                (float) (world.f_82479_ - camera.f_82479_),
                (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_),
                1.0f);
        matrix.transform(clip);
        // A w at or near zero or below means the point is at or behind the camera plane, so the
        // caller skips the puff.
        if (clip.w() <= 0.0001f) return null;
        // Maps the -1..1 range after dividing by w to 0..1.
        return new float[] {clip.x() / clip.w() * 0.5f + 0.5f, clip.y() / clip.w() * 0.5f + 0.5f};
    }

    static final class Puff {
        double posX;
        double posY;
        double posZ;
        float radius;
        float angle;
        int age;
        int lifetime;
    }
}
