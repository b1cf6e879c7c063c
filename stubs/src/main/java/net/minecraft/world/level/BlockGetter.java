// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft 1.21.1): read access to blocks, with the voxel raycast (clip).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the cells the segment crosses, in order, and returns the first hit on a block's (or picked fluid's) shape; else a miss at the end point. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 back = from.subtract(to);
        BlockHitResult miss = BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z}, f = {from.x, from.y, from.z};
        if (from.equals(to) || !Double.isFinite(d[0]) || !Double.isFinite(d[1]) || !Double.isFinite(d[2])) return miss;
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)}, step = new int[3];
        double[] tNext = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = d[a] > 0 ? 1 : d[a] < 0 ? -1 : 0;
            if (step[a] == 0) { tNext[a] = tDelta[a] = Double.MAX_VALUE; continue; }
            tDelta[a] = step[a] / d[a];
            double frac = f[a] - Math.floor(f[a]);
            tNext[a] = tDelta[a] * (step[a] > 0 ? 1.0 - frac : frac);
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = getBlockState(pos);
            // Only the plain shape is clipped here; the game's clip also weighs the block's
            // interaction shape for the hit face.
            BlockHitResult blockHit = ctx.getBlockShape(state, this, pos).clip(from, to, pos);
            BlockHitResult fluidHit = ctx.getFluidShape(state.getFluidState(), this, pos).clip(from, to, pos);
            if (blockHit != null || fluidHit != null) {
                if (blockHit == null) return fluidHit;
                if (fluidHit == null) return blockHit;
                return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
            }
            int a = tNext[0] < tNext[1] ? (tNext[0] < tNext[2] ? 0 : 2) : (tNext[1] < tNext[2] ? 1 : 2);
            if (tNext[a] > 1.0) return miss;
            cell[a] += step[a];
            tNext[a] += tDelta[a];
        }
    }
}
