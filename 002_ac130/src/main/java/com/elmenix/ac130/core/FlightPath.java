/*
 * Moves a point across the XZ plane toward a list of waypoints, one advance call per step. Each
 * call turns yaw toward the current waypoint through a smoothed yawSpeed, then moves speedPerTick
 * along the new yaw. Paths round-trip through a compact text form via encode and decode.
 */
package com.elmenix.ac130.core;

import java.util.Arrays;

public final class FlightPath {
    private static final float TURN_DIVISOR = 2.2f;
    /**
     * Getting within 8 blocks of the current waypoint moves on to the next one.
     */
    private static final double WAYPOINT_RADIUS = 8.0;

    private final double[] xs;
    private final double[] zs;
    private int waypointIndex;

    public double x;
    public double z;
    public float yaw;
    public float yawSpeed;

    /**
     * Null arrays become empty; the index is clamped to 0..xs.length. zs is read at the same
     * indexes as xs, so it must be at least as long.
     */
    public FlightPath(double x, double z, float yaw, double[] xs, double[] zs, int waypointIndex) {
        this.x = x;
        this.z = z;
        this.yaw = yaw;
        this.xs = xs == null ? new double[0] : xs;
        this.zs = zs == null ? new double[0] : zs;
        this.waypointIndex = Math.max(0, Math.min(waypointIndex, this.xs.length));
    }

    public int getWaypointIndex() {
        return waypointIndex;
    }

    public boolean isFinished() {
        return waypointIndex >= xs.length;
    }

    /**
     * At most one waypoint is passed per call. Once all are passed, the desired turn rate is zero,
     * so the point stops turning and keeps flying straight.
     */
    public void advance(double speedPerTick) {
        if (waypointIndex < xs.length) {
            double dx = xs[waypointIndex] - x;
            double dz = zs[waypointIndex] - z;
            if (dx * dx + dz * dz <= WAYPOINT_RADIUS * WAYPOINT_RADIUS) {
                waypointIndex++;
            }
        }

        float desiredYawSpeed = 0.0f;
        if (waypointIndex < xs.length) {
            double dx = xs[waypointIndex] - x;
            double dz = zs[waypointIndex] - z;
            if (dx * dx + dz * dz > 1.0E-6) {
                // Yaw 0 faces +z: a waypoint due +x (dx 10, dz 0) gives atan2(-10, 0) = -90
                // degrees, and moving at -90 adds +speed to x.
                float target = (float) Math.toDegrees(Math.atan2(-dx, dz));
                desiredYawSpeed = BallisticsMath.getFiringAngle(wrapDegrees(target - yaw) / TURN_DIVISOR);
            }
        }

        yawSpeed = BallisticsMath.stepTowards(yawSpeed, desiredYawSpeed);
        yaw = wrapDegrees(yaw + BallisticsMath.getElevationCorrection(yawSpeed) / 20.0f);

        double rad = Math.toRadians(yaw);
        x += -Math.sin(rad) * speedPerTick;
        z += Math.cos(rad) * speedPerTick;
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170, -190 becomes 170, and 540 becomes -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /**
     * Rounds each point to whole blocks as "x,z" joined by ';': xs {1.6, -3.2}, zs {2.4, 5.5}
     * gives "2,2;-3,6".
     */
    public static String encode(double[] xs, double[] zs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(Math.round(xs[i])).append(',').append(Math.round(zs[i]));
        }
        return sb.toString();
    }

    /**
     * Malformed entries are skipped rather than failing: "2,2;x,5;7" yields xs {2}, zs {2}. The
     * arrays are cut to the number of entries that parsed.
     */
    public static double[][] decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return new double[][] { new double[0], new double[0] };
        }
        String[] parts = encoded.split(";");
        double[] xs = new double[parts.length];
        double[] zs = new double[parts.length];
        int count = 0;
        for (String part : parts) {
            int comma = part.indexOf(',');
            // Entries with no comma, or a comma as the first character, have no x part and are
            // dropped.
            if (comma <= 0) {
                continue;
            }
            try {
                xs[count] = Double.parseDouble(part.substring(0, comma));
                zs[count] = Double.parseDouble(part.substring(comma + 1));
                count++;
            } catch (NumberFormatException ignored) {
            }
        }
        return new double[][] { Arrays.copyOf(xs, count), Arrays.copyOf(zs, count) };
    }
}
