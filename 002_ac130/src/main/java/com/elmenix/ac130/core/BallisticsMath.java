package com.elmenix.ac130.core;

public final class BallisticsMath {

    /**
     * The factor 20 in the travel and lead formulas converts between ticks and seconds.
     */
    private static final double SHELL_SPEED = 110.0;
    private static final double GRAVITY = 9.81;

    public static final float MAX_ANGLE = 45f;
    public static final float ELEVATION_LIMIT = 30f;
    public static final float TURN_RATE = 0.6f;

    private BallisticsMath() {}

    /** Elevation correction in degrees: -(g * tan(angle) / speed), converted to degrees. */
    public static float getElevationCorrection(float elevationAngle) {
        double angleRad = Math.toRadians(elevationAngle);
        // At 45°, tan = 1 and 9.81 / 110 ≈ 0.0892 rad, giving about -5.11°.
        return (float) -Math.toDegrees((GRAVITY * Math.tan(angleRad)) / SHELL_SPEED);
    }

    /** Firing angle for the given angle, clamped to ±MAX_ANGLE. */
    public static float getFiringAngle(float angleToTargetDegrees) {
        double angleRad = Math.toRadians(-angleToTargetDegrees);
        return (float) Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE,
                Math.toDegrees(Math.atan((angleRad * SHELL_SPEED) / GRAVITY))));
    }

    /** Lead angle in degrees, capped at MAX_ANGLE; 0 for a near-zero travel time. */
    public static float getLeadAngle(double horizontalDist, double travelTimeTicks) {
        // Guards the division by travel time.
        if (travelTimeTicks < 0.001) return 0f;
        double leadAngleRad = Math.atan(horizontalDist / travelTimeTicks * 20.0 * SHELL_SPEED / GRAVITY);
        return (float) Math.min(Math.toDegrees(leadAngleRad), MAX_ANGLE);
    }

    /** Travel time in ticks; Double.MAX_VALUE when the elevation correction is near zero. */
    public static double getTravelTime(float currentElevation, double distance) {
        double correction = Math.abs(getElevationCorrection(currentElevation));
        // An elevation near 0 gives almost no correction, and dividing by it would blow up, so
        // MAX_VALUE is returned instead.
        if (correction < 0.0001) return Double.MAX_VALUE;
        // The correction is converted back to radians: distance 100 at 5.11° (≈ 0.0892 rad) gives
        // about 22,400 ticks.
        return distance * 20.0 / Math.toRadians(correction);
    }

    /** One-tick step turning current toward target by at most TURN_RATE degrees. */
    public static float stepTowards(float current, float target) {
        float delta = target - current;
        // Snapping to the target inside one step keeps the angle from overshooting and oscillating
        // around it.
        if (Math.abs(delta) <= TURN_RATE) return target;
        return current + Math.signum(delta) * TURN_RATE;
    }

    /** Tolerance: 7% of the absolute target angle. */
    public static float getTolerance(float targetAngle) {
        // A 30° target gives 2.1°, and a 0° target gives zero tolerance.
        return Math.abs(targetAngle) * 0.07f;
    }
}
