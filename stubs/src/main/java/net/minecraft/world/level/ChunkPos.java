// Stand-in for net.minecraft.world.level.ChunkPos (Minecraft 1.21.1): chunk coordinates, packed into a long (x low, z high).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static long asLong(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }

    @Override public boolean equals(Object o) { return this == o || o instanceof ChunkPos p && p.x == x && p.z == z; }
    @Override public int hashCode() { return (1664525 * x + 1013904223) ^ (1664525 * (z ^ 0xDEADBEEF) + 1013904223); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
