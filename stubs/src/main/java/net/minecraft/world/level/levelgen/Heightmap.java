// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft 1.21.1): per-column first free y above the top matching block.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Each map primes itself here, whereas Minecraft primes a set of types at once through the static
 * Heightmap.primeHeightmaps.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(firstAvailable, chunk.getMinBuildHeight());
    }

    /** Computes every column from the chunk's blocks, from the top down (all-air sections skipped). */
    public void prime() {
        LevelChunkSection[] sections = chunk.getSections();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int h = chunk.getMinBuildHeight();
                search:
                for (int s = sections.length - 1; s >= 0; s--) {
                    if (sections[s].hasOnlyAir() && !type.isOpaque().test(sections[s].getBlockState(0, 0, 0))) continue;
                    for (int y = 15; y >= 0; y--) {
                        if (type.isOpaque().test(sections[s].getBlockState(x, y, z))) { h = chunk.getMinBuildHeight() + s * 16 + y + 1; break search; }
                    }
                }
                firstAvailable[x + z * 16] = h;
            }
        }
    }

    /** Keeps the column right after the block at (x, y, z) became state; true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int top = getFirstAvailable(x, z);
        if (y <= top - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= top) { firstAvailable[x + z * 16] = y + 1; return true; }
        } else if (top - 1 == y) {
            int h = chunk.getMinBuildHeight();
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                LevelChunkSection s = chunk.getSections()[chunk.getSectionIndex(yy)];
                if (type.isOpaque().test(s.getBlockState(x, yy & 15, z))) { h = yy + 1; break; }
            }
            firstAvailable[x + z * 16] = h;
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) { return firstAvailable[x + z * 16]; }

    /** Heights relative to the bottom, packed like the game's chunk NBT: ceil(log2(height+1)) bits each, never spanning two longs. */
    public long[] getRawData() {
        int bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        int perLong = 64 / bits;
        long[] out = new long[(256 + perLong - 1) / perLong];
        for (int i = 0; i < 256; i++) out[i / perLong] |= (long) (firstAvailable[i] - chunk.getMinBuildHeight()) << (i % perLong * bits);
        return out;
    }

    /**
     * Only two of Minecraft's six types exist: WORLD_SURFACE_WG, OCEAN_FLOOR_WG, OCEAN_FLOOR and
     * MOTION_BLOCKING_NO_LEAVES are absent, so only these two are ever written.
     */
    public enum Types {
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) { this.serializationKey = serializationKey; this.isOpaque = isOpaque; }

        public String getSerializationKey() { return serializationKey; }
        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
