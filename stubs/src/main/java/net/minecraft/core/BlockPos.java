// Stand-in for net.minecraft.core.BlockPos (Minecraft 1.21.1): block coordinates, packed into a long as the game does (x26 z26 y12).
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int X_BITS = 26, Z_BITS = 26, Y_BITS = 12, Z_OFFSET = Y_BITS, X_OFFSET = Y_BITS + Z_BITS;
    private static final long X_MASK = (1L << X_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1, Z_MASK = (1L << Z_BITS) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    public static long asLong(int x, int y, int z) { return (x & X_MASK) << X_OFFSET | (y & Y_MASK) | (z & Z_MASK) << Z_OFFSET; }
    public static int getX(long packed) { return (int) (packed << (64 - X_OFFSET - X_BITS) >> (64 - X_BITS)); }
    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(long packed) { return (int) (packed << (64 - Z_OFFSET - Z_BITS) >> (64 - Z_BITS)); }
    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public BlockPos below() { return new BlockPos(getX(), getY() - 1, getZ()); }
    public BlockPos above() { return new BlockPos(getX(), getY() + 1, getZ()); }
    public BlockPos immutable() { return this; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        /**
         * Only setY is overridden to return MutableBlockPos, and set is the public way in; setX
         * and setZ stay protected here, while the game's MutableBlockPos makes all three public.
         */
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
