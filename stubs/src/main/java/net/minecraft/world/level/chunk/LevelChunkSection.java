// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (Minecraft 1.21.1): 16x16x16 block states (one shared state until a block differs).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState uniform;
    private BlockState[] states;
    private int nonAir;

    public LevelChunkSection() { this(Blocks.AIR.defaultBlockState()); }

    public LevelChunkSection(BlockState fill) {
        uniform = fill;
        nonAir = fill.isAir() ? 0 : 4096;
    }

    public BlockState getBlockState(int x, int y, int z) { return states == null ? uniform : states[y << 8 | z << 4 | x]; }

    /** Sets a block (section-local 0..15 coordinates) and returns the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (old == state) return old;
        if (states == null) { states = new BlockState[4096]; Arrays.fill(states, uniform); }
        states[y << 8 | z << 4 | x] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** Whether any block state in this section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(uniform);
        BlockState tested = null;
        for (BlockState s : states) {
            if (s != tested && predicate.test(s)) return true;
            tested = s;
        }
        return false;
    }
}
