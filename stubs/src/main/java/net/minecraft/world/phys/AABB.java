// Stand-in for net.minecraft.world.phys.AABB (Minecraft 1.21.1): axis-aligned box maths, including segment clipping.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public boolean hasNaN() { return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ); }
    public boolean intersects(AABB o) { return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ; }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public double getSize() { return (maxX - minX + maxY - minY + maxZ - minZ) / 3.0; }

    /** Where the segment from -> to enters this box (empty when it misses or starts inside). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        Direction[] face = new Direction[1];
        double t = enter(from, to, face);
        return Double.isNaN(t) ? Optional.empty() : Optional.of(from.lerp(to, t));
    }

    /** The nearest entry of from -> to into the boxes (block-local, placed at pos), or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.NaN;
        Direction bestFace = null;
        Direction[] face = new Direction[1];
        for (AABB b : boxes) {
            double t = b.move(pos.getX(), pos.getY(), pos.getZ()).enter(from, to, face);
            if (!Double.isNaN(t) && (Double.isNaN(best) || t < best)) { best = t; bestFace = face[0]; }
        }
        return Double.isNaN(best) ? null : new BlockHitResult(from.lerp(to, best), bestFace, pos, false);
    }

    /** Slab test: the fraction in [0,1] of from -> to at which it enters this box, NaN if never; face[0] gets the face crossed. */
    private double enter(Vec3 from, Vec3 to, Direction[] face) {
        double tMin = 0, tMax = 1;
        Direction hit = null;
        double[] f = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-12) {
                if (f[a] < lo[a] || f[a] > hi[a]) return Double.NaN;
                continue;
            }
            double t1 = (lo[a] - f[a]) / d[a], t2 = (hi[a] - f[a]) / d[a];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near >= tMin) { tMin = near; hit = faces[a][d[a] > 0 ? 0 : 1]; }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) return Double.NaN;
        }
        if (hit == null) return Double.NaN;
        face[0] = hit;
        return tMin;
    }

    /**
     * Compares bounds with ==, so 0.0 matches -0.0 and a NaN bound never matches another box's;
     * Minecraft's AABB uses Double.compare, which does the reverse in both cases.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
