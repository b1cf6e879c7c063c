// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft 1.21.1): a loaded chunk, generated flat (stone to y 59, dirt 60-62, grass 63, air above).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    /**
     * Fills every chunk with the flat layers, whereas Minecraft's constructor with these arguments
     * leaves all sections air.
     */
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level == null ? -64 : level.getMinBuildHeight(), level == null ? 384 : level.getMaxBuildHeight() - level.getMinBuildHeight());
        this.level = level;
        for (int s = 0; s < sections.length; s++) {
            int baseY = getMinBuildHeight() + s * 16;
            BlockState bottom = flat(baseY), top = flat(baseY + 15);
            if (bottom == top) { sections[s] = new LevelChunkSection(bottom); continue; }
            LevelChunkSection section = sections[s] = new LevelChunkSection(Blocks.AIR.defaultBlockState());
            for (int y = 0; y < 16; y++) {
                BlockState state = flat(baseY + y);
                if (state.isAir()) continue;
                for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) section.setBlockState(x, y, z, state);
            }
        }
        for (Heightmap.Types type : Heightmap.Types.values()) getOrCreateHeightmapUnprimed(type).prime();
    }

    /** The world rule: what a fresh chunk holds at height y. */
    private static BlockState flat(int y) {
        if (y <= 59) return Blocks.STONE.defaultBlockState();
        if (y <= 62) return Blocks.DIRT.defaultBlockState();
        if (y == 63) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    public Level getLevel() { return level; }
    public boolean isEmpty() { return false; }

    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) return state; // outside the world: nothing changes
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        // Returns the unchanged state here, while Minecraft's LevelChunk returns null when the
        // block already had that state.
        if (old == state) return old;
        for (Heightmap map : heightmaps.values()) map.update(x, y, z, state);
        return old;
    }
}
