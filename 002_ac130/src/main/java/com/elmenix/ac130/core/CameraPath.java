/*
 * Scripts a fixed-length camera fly-by driven by client ticks, kept in static state so only one
 * run exists at a time. start builds a horizontal forward/right frame from the player's yaw, a
 * lifted pivot and orbit extents. tick then advances a counter and recomputes the pose through
 * updatePose until tick 95 ends the run. Each tick first copies the current pose into the previous
 * fields, so the getLerped getters and lerpPosition blend the last two poses by partialTick. The
 * phase queries and getFadeAlpha read the same counter to time a fade in, a steady hold and a fade
 * out.
 */
package com.elmenix.ac130.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CameraPath {

    private CameraPath() {
    }

    private static final double CAMERA_STANDOFF = 1.0;

    private static final double TARGET_HEIGHT_OFFSET = -5.0;

    private static final double LATERAL_OFFSET = 14.0;

    private static final double ORBIT_HEIGHT_OFFSET = -5.0;


    private static final float INITIAL_ROTATION = 0f;
    private static final float BASE_SCALE = 2.0f;
    private static final float BASE_ANGLE = 0f;
    private static final double BASE_PITCH = 4.2;
    private static final double DRIFT_PER_TICK = 0.15;
    private static final float SWAY_SCALE = 2.0f;
    private static final double SWAY_AMPLITUDE = 0.8;

    /**
     * Orbit extents along forward and the sideways reach, taken from the loaded model in start or
     * from the fallback numbers there; updatePose derives its start depth, end depth and lateral
     * swing from them.
     */
    private static double orbitNear;
    private static double orbitFar;
    private static double orbitHeight;


    /**
     * Tick timeline: alpha ramps in to tick 10, the view is steady from 13, alpha clears by 19,
     * rises again from 84 to 90 and falls away by 95, when tick stops the run.
     */
    private static final int RAMP_IN_END = 10;

    private static final int STABILIZE_START = 13;

    private static final int SETTLE_END = 19;

    private static final int AIM_START = 13;
    private static final int FADE_OUT_START = 84;
    private static final int FADE_OUT_END = 90;
    private static final int UNUSED_END_FRAME = 96;
    private static final int END_FRAME = 95;



    private static boolean active;

    private static int elapsedTicks;


    /**
     * Horizontal unit basis built in start; right is perpendicular to forward, so mount offsets
     * and the lateral swing are measured in the player's facing frame.
     */
    private static Vec3 forward = Vec3.ZERO;
    private static Vec3 right = Vec3.ZERO;
    private static Vec3 pivot = Vec3.ZERO;

    private static Vec3 cameraPosition = Vec3.ZERO;
    private static float yaw;
    private static float pitch;
    private static float roll;

    private static float previousYaw;
    private static float previousPitch;
    private static float previousRoll;

    /**
     * Base point of the path, which slides along forward toward the pivot each tick; mount
     * positions hang off it, while cameraPosition adds the orbit offsets on top.
     */
    private static Vec3 position = Vec3.ZERO;
    private static Vec3 previousPosition = Vec3.ZERO;
    private static float yawDegrees;

    private static float sway;
    private static float previousSway;

    private static final double[][] MOUNT_OFFSETS = {
        { 14.89, -3.97,  4.12 },
        {  7.77, -3.39,  6.19 },
        { -7.77, -3.39,  6.19 },
        {-14.89, -3.97,  4.12 },
    };

    private static final double BEHIND_OFFSET = 0.3;


    public static void start(Vec3 origin, float playerYawDegrees, double pivotLift) {
        double yawRad = Math.toRadians(playerYawDegrees);
        // Minecraft yaw convention, where yaw 0 faces +Z: for example, yaw 90 gives forward (-1,
        // 0, 0) and right (0, 0, 1).
        forward = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        right = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        pivot = origin.add(0.0, pivotLift, 0.0);

        ElmenixModel2 model = ElmenixModel2.getInstance();
        if (model != null) {
            orbitNear = model.getMinZ();
            orbitFar = model.getMaxZ();
            orbitHeight = model.getDepthMargin();
        } else {
            // Fallback extents when no model is loaded: -62.5, 63 and 8.75 blocks.
            double scale = 0.25;
            orbitNear = -250.0 * scale;
            orbitFar = 252.0 * scale;
            orbitHeight = 35.0 * scale;
        }

        elapsedTicks = 0;
        active = true;

        // Computing pose 0 and copying it into the previous fields makes the first frames
        // interpolate from the start pose instead of from values left by an earlier run.
        updatePose(0.0f);
        previousPosition = position;
        previousSway = sway;
        previousYaw = yaw;
        previousPitch = pitch;
        previousRoll = roll;
    }

    public static void stop() {
        active = false;
        elapsedTicks = 0;
    }

    public static void tick() {
        if (!active) {
            return;
        }
        elapsedTicks++;

        // Saved before updatePose overwrites the current values, so each render frame blends from
        // tick n-1 to tick n.
        previousPosition = position;
        previousSway = sway;
        previousYaw = yaw;
        previousPitch = pitch;
        previousRoll = roll;

        updatePose(elapsedTicks);

        // The pose for tick 95 is still computed before the run turns inactive; later tick calls
        // return early.
        if (elapsedTicks >= END_FRAME) {
            active = false;
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isStabilized() {
        return active && elapsedTicks >= STABILIZE_START;
    }

    public static boolean isBeforeFadeOut() {
        return active && elapsedTicks < FADE_OUT_END;
    }

    /**
     * Unlike isBeforeFadeOut, this includes tick 90 itself.
     */
    public static boolean isHoldingSteady() {
        return active && elapsedTicks >= STABILIZE_START && elapsedTicks <= FADE_OUT_END;
    }

    public static Vec3 getCameraPosition() {
        return cameraPosition;
    }

    public static float getYaw() {
        return yaw;
    }

    public static float getPitch() {
        return pitch;
    }

    public static float getLerpedYaw(float partialTick) {
        // rotLerp takes the short way across the ±180 wrap, so blending 170 to -170 passes through
        // 180 rather than 0.
        return Mth.rotLerp(partialTick, previousYaw, yaw) + (float) swayOffset(partialTick, 0.0);
    }

    public static float getLerpedPitch(float partialTick) {
        return Mth.lerp(partialTick, previousPitch, pitch) + (float) swayOffset(partialTick, 1.7) * 0.7F;
    }

    public static float getLerpedRoll(float partialTick) {
        return Mth.lerp(partialTick, previousRoll, roll) + (float) swayOffset(partialTick, 3.1) * 1.6F;
    }

    // Camera shake built from a slow and a fast sine component
    private static double swayOffset(float partialTick, double phase) {
        // The weights 0.5, 0.3 and 0.2 add to 1, so the shake never exceeds SWAY_AMPLITUDE (0.8
        // degrees of yaw); the pitch and roll getters scale this to at most 0.56 and 1.28. The
        // phase argument keeps the three axes out of step.
        double time = (elapsedTicks + partialTick) * 0.11 + phase;
        double detail = (elapsedTicks + partialTick) * 0.85 + phase;
        return (Math.sin(time) * 0.5 + Math.sin(time * 2.3) * 0.3 + Math.sin(detail) * 0.2) * SWAY_AMPLITUDE;
    }


    public static float getFadeAlpha(float partialTick) {
        if (!active) {
            return 0.0F;
        }
        float elapsed = elapsedTicks + partialTick;
        // Using the float elapsed time makes the ramp smooth per frame: 5.5 ticks gives 0.55, 16
        // gives 0.5 on the way out, 87 gives 0.5 on the way back and 92.5 gives 0.5 in the final
        // fade.
        if (elapsed <= RAMP_IN_END) {
            return elapsed / RAMP_IN_END;
        } else if (elapsed < AIM_START) {
            return 1.0F;
        } else if (elapsed < SETTLE_END) {
            return 1.0F - (elapsed - AIM_START) / (SETTLE_END - AIM_START);
        } else if (elapsed < FADE_OUT_START) {
            return 0.0F;
        } else if (elapsed < FADE_OUT_END) {
            return (elapsed - FADE_OUT_START) / (FADE_OUT_END - FADE_OUT_START);
        } else {
            return 1.0F - (elapsed - FADE_OUT_END) / (END_FRAME - FADE_OUT_END);
        }
    }


    private static void updatePose(float t) {
        // At t = 0 the base sits 90 × 0.15 = 13.5 blocks behind the pivot; it reaches the pivot at
        // t = 90 and passes it by 0.75 at t = 95.
        position = pivot.subtract(forward.scale((FADE_OUT_END - t) * DRIFT_PER_TICK));
        // Sway stays 0 until tick 13 and eases up to 2 by tick 53.
        sway = SWAY_SCALE * smoothstep(Mth.clamp((t - STABILIZE_START) / 40.0F, 0.0F, 1.0F));
        yawDegrees = forwardYawDegrees();
        double lateralReach = orbitHeight + CAMERA_STANDOFF;
        double startDepth = orbitNear - LATERAL_OFFSET;
        double endDepth = orbitFar + TARGET_HEIGHT_OFFSET;
        // progress runs from 0 to 1 over ticks 13 to 96, so at tick 95 it is about 0.988 and the
        // camera is still short of endDepth; with the fallback extents, depth moves from -76.5
        // toward 58.
        float progress = Mth.clamp((t - STABILIZE_START) / 83.0F, 0.0F, 1.0F);
        double depth = Mth.lerp(progress, startDepth, endDepth);
        // Swing out sideways until the camera passes the model's near end, then hold
        float lateral = smoothstep((float) Mth.clamp(
                progress / Mth.clamp((orbitNear - startDepth) / (endDepth - startDepth), 0.05, 0.95), 0.0, 1.0));
        // With the fallback extents the near-end fraction is 14 / 134.5 ≈ 0.104, so the 9.75-block
        // sideways swing completes around tick 21.6; the clamp to 0.05..0.95 keeps that divisor
        // from reaching 0 or 1.
        cameraPosition = position
                .add(right.scale(lateralReach * lateral))
                .add(0.0, ORBIT_HEIGHT_OFFSET, 0.0)
                .add(forward.scale(depth));
        // The camera faces along forward whatever the sideways swing; pitch and roll are fixed
        // here and only the sway terms in the getters move them.
        yaw = Mth.wrapDegrees(forwardYawDegrees() + INITIAL_ROTATION);
        pitch = BASE_SCALE;
        roll = BASE_ANGLE;
    }

    private static float forwardYawDegrees() {
        // Recovers the player's start yaw from forward, wrapped to -180..180; for example, yaw 270
        // gives -90.
        return (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
    }

    public static Vec3 lerpPosition(float partialTick) {
        return previousPosition.lerp(position, partialTick);
    }

    public static float getYawDegrees() {
        return yawDegrees;
    }

    public static float getLerpedSway(float partialTick) {
        return Mth.lerp(partialTick, previousSway, sway);
    }

    public static float getSpinAngle(float partialTick) {
        // Grows by 31 degrees per tick without wrapping, reaching about 2945 at tick 95.
        return (elapsedTicks + partialTick) * 31.0F;
    }

    public static int getMountCount() {
        return MOUNT_OFFSETS.length;
    }

    public static Vec3 getBehindOffset() {
        return forward.scale(-BEHIND_OFFSET);
    }

    /**
     * index must be 0..3. Offsets are (right, up, forward) in model units scaled by
     * ElmenixModel2.SCALE, measured from position rather than cameraPosition.
     */
    public static Vec3 getMountPosition(int index) {
        double scale = ElmenixModel2.SCALE;
        double[] o = MOUNT_OFFSETS[index];
        return position
                .add(right.scale(o[0] * scale))
                .add(0.0, o[1] * scale, 0.0)
                .add(forward.scale(o[2] * scale));
    }

    /**
     * Cubic ease 3t² − 2t³ on the clamped input: 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smoothstep(float t) {
        float clamped = Mth.clamp(t, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }
}
