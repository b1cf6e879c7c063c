package com.elmenix.ac130.effects;

import java.util.Arrays;

/**
 * Mengikuti rangkaian waypoint (x,z) dengan laju belok yang dihaluskan.
 */
public final class WaypointFollower {
    /** Pembagi selisih arah untuk mendapatkan laju belok yang diinginkan. */
    private static final float TURN_DIVISOR = 2.2f;
    /** Jarak (blok) untuk menganggap waypoint sudah tercapai. */
    private static final double WAYPOINT_RADIUS = 8.0;
    /**
     * Position and heading are public and are changed in place by advance.
     */
    public double posX;
    public double posZ;
    /** Arah hadap dalam derajat; 0 menghadap ke +Z. */
    public float heading;
    /** Laju belok saat ini, dihaluskan tiap tick. */
    public float turnVelocity;
    private final double[] waypointX;
    private final double[] waypointZ;
    private int waypointIndex;

    public WaypointFollower(double posX, double posZ, float heading, double[] waypointX, double[] waypointZ, int startIndex) {
        this.posX = posX;
        this.posZ = posZ;
        this.heading = heading;
        // Null arrays become empty, so the follower starts finished. Only waypointX's length
        // bounds the index.
        this.waypointX = (waypointX != null) ? waypointX : new double[0];
        this.waypointZ = (waypointZ != null) ? waypointZ : new double[0];
        // Clamped to 0..length. For example, startIndex 5 with three waypoints gives 3, which
        // isFinished reports as done.
        this.waypointIndex = Math.max(0, Math.min(startIndex, this.waypointX.length));
    }

    public int getWaypointIndex() {
        return waypointIndex;
    }

    public boolean isFinished() {
        return waypointIndex >= waypointX.length;
    }

    /**
     * Memajukan satu tick: berpindah ke waypoint berikutnya bila sudah dalam radius,
     * membelokkan arah, lalu bergerak sejauh {@code stepLength}.
     */
    public void advance(double stepLength) {
        // At most one waypoint is consumed per tick, even if the next one is also inside the
        // radius.
        if (waypointIndex < waypointX.length) {
            double dx = waypointX[waypointIndex] - posX;
            double dz = waypointZ[waypointIndex] - posZ;
            if (dx * dx + dz * dz <= WAYPOINT_RADIUS * WAYPOINT_RADIUS) {
                waypointIndex++;
            }
        }

        float desiredTurn = 0.0f;
        if (waypointIndex < waypointX.length) {
            double dx = waypointX[waypointIndex] - posX;
            double dz = waypointZ[waypointIndex] - posZ;
            // Arah ke sasaran mengikuti konvensi yaw Minecraft (-dx, dz); lewati atan2(0,0)
            // bila posisi tepat di sasaran.
            if (dx * dx + dz * dz > 1.0e-6) {
                float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float diff = wrapDegrees(bearing - heading);
                // For example, a 90° bearing difference asks for about 40.9 before limitTurnRate.
                desiredTurn = AngleMath.limitTurnRate(diff / TURN_DIVISOR);
            }
        }

        // desiredTurn stays 0 when the route is finished or the position is exactly on the target.
        turnVelocity = AngleMath.approachTurnRate(turnVelocity, desiredTurn);
        heading = wrapDegrees(heading + AngleMath.turnRateDegrees(turnVelocity) / 20.0f);
        double radians = Math.toRadians(heading);
        // Heading 0 moves +Z and heading 90 moves -X, matching the bearing computed from (-dx,
        // dz).
        posX += -Math.sin(radians) * stepLength;
        posZ += Math.cos(radians) * stepLength;
    }

    /**
     * The result lies in [-180, 180). For example, 540 gives -180 and -190 gives 170.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /** Menyandikan titik rute sebagai "x,z;x,z" dengan koordinat dibulatkan. */
    public static String encodeWaypoints(double[] x, double[] z) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < x.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            // Coordinates are rounded, so 12.6,-3.4 encodes as "13,-3" and fractions are lost.
            sb.append(Math.round(x[i])).append(',').append(Math.round(z[i]));
        }
        return sb.toString();
    }

    /** Mengurai string dari {@link #encodeWaypoints}; null atau kosong menghasilkan array kosong. */
    public static double[][] decodeWaypoints(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return new double[][]{new double[0], new double[0]};
        }

        String[] parts = encoded.split(";");
        double[] x = new double[parts.length];
        double[] z = new double[parts.length];
        int count = 0;
        for (String part : parts) {
            int comma = part.indexOf(',');
            // Entries with no comma, or with an empty x part, are skipped.
            if (comma <= 0) {
                continue;
            }
            try {
                x[count] = Double.parseDouble(part.substring(0, comma));
                z[count] = Double.parseDouble(part.substring(comma + 1));
                count++;
            } catch (NumberFormatException ignored) {
                // Skip corrupted route entries.
            }
        }
        // Arrays are trimmed to the entries that parsed. "1,2;bad;3,4" yields x {1,3} and z {2,4}.
        return new double[][]{Arrays.copyOf(x, count), Arrays.copyOf(z, count)};
    }
}
