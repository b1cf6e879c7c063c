/*
 * Static helpers for aiming with a fixed muzzle velocity of 110 and gravity of 9.81. They turn a
 * raw pitch into a shot angle, a horizontal and vertical distance into an angle capped at 45
 * degrees, and a pitch plus a height into a range. They also move a value toward a target by at
 * most MAX_STEP per call and scale spread linearly with pitch.
 */
package com.elmenix.ac130.render;

public final class BallisticsMath {
    private BallisticsMath() {}

    private static final double MUZZLE_VELOCITY = 110.0;
    private static final double GRAVITY = 9.81;
    public static final float MAX_ANGLE = 45f;
    public static final float PITCH_SOFT_LIMIT = 30f;
    public static final float MAX_STEP = 0.6f;

    /**
     * Takes the tangent of the pitch, scales it by gravity over velocity and returns the negated
     * result in degrees; for example, 45 gives tan 1, then 9.81/110 ≈ 0.0892 rad ≈ 5.11°, so the
     * method returns -5.11.
     */
    public static float toPitchDegrees(float rawPitch) {
        double radians = Math.toRadians(rawPitch);
        double angle = GRAVITY * Math.tan(radians) / MUZZLE_VELOCITY;
        return (float) (-Math.toDegrees(angle));
    }

    /**
     * Negates the raw pitch, multiplies its radians by velocity over gravity and takes the
     * arctangent, clamped to ±45; for example, -10 gives 0.1745 × 11.21 ≈ 1.96, whose arctangent ≈
     * 62.9°, which is clamped to 45.
     */
    public static float toPitchLimited(float rawPitch) {
        double radians = Math.toRadians(-rawPitch);
        double angle = Math.atan(radians * MUZZLE_VELOCITY / GRAVITY);
        double value = Math.max(-45.0, Math.min(45.0, Math.toDegrees(angle)));
        return (float) value;
    }

    public static float computeAngle(double horizontal, double vertical) {
        // A vertical distance under 0.001, including any negative value, returns 0 so the ratio
        // below never divides by zero or flips sign.
        if (vertical < 0.001) {
            return 0f;
        }
        // Only the upper bound is capped; for example, h=1 and v=100 give 0.01 × 20 × 110/9.81 ≈
        // 2.24, whose arctangent ≈ 66°, which is capped to 45.
        double value = Math.min(
            Math.toDegrees(Math.atan(horizontal / vertical * 20.0 * MUZZLE_VELOCITY / GRAVITY)),
            45.0);
        return (float) value;
    }

    public static double computeRange(float pitch, double heightAboveSurface) {
        double absolutePitch = Math.abs(toPitchDegrees(pitch));
        // A near-zero angle would divide by zero below, so it reports an unlimited range instead.
        if (absolutePitch < 0.0001) {
            return Double.MAX_VALUE;
        }
        // For example, pitch 45 gives about 5.11° ≈ 0.0892 rad, so a height of 100 gives
        // 2000/0.0892 ≈ 22,400.
        return heightAboveSurface * 20.0 / Math.toRadians(absolutePitch);
    }

    /**
     * Snaps to the target once it is within MAX_STEP, so repeated calls settle exactly; for
     * example, from 0 toward 2 the values are 0.6, 1.2, 1.8 and then 2.
     */
    public static float stepToward(float current, float target) {
        float difference = target - current;
        if (Math.abs(difference) <= MAX_STEP) {
            return target;
        }
        return current + Math.signum(difference) * MAX_STEP;
    }

    /**
     * Sign is dropped, so pitch 10 or -10 both give a spread of 0.7.
     */
    public static float computeSpread(float pitch) {
        return Math.abs(pitch) * 0.07f;
    }
}
