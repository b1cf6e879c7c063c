// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft 1.21.1): a 16-wide column of sections with its heightmaps.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final int minY;

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.chunkPos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getMinBuildHeight() { return minY; }
    public int getHeight() { return sections.length * 16; }
    public int getMaxBuildHeight() { return minY + getHeight(); }
    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }

    /** The y of the highest block of the column that matches the heightmap (one below the world bottom when none does). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) { map = getOrCreateHeightmapUnprimed(type); map.prime(); }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < minY || y >= getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets a block; returns the previous state (the same state when nothing changed). */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
}
