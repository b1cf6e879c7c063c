// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (Minecraft 1.21.1): chunk layer per block and fluid.
package net.minecraft.client.renderer;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    private static Map<Block, RenderType> typeByBlock;

    private static Map<Block, RenderType> typeByBlock() {
        if (typeByBlock == null) {
            RenderType cutout = RenderType.cutout();
            // Only these eleven blocks get a layer here; the real table also maps many more, such
            // as glass, to non-solid layers.
            typeByBlock = Map.ofEntries(Map.entry(Blocks.GRASS_BLOCK, RenderType.cutoutMipped()), Map.entry(Blocks.FIRE, cutout),
                    Map.entry(Blocks.SOUL_FIRE, cutout), Map.entry(Blocks.TORCH, cutout), Map.entry(Blocks.WALL_TORCH, cutout),
                    Map.entry(Blocks.SOUL_TORCH, cutout), Map.entry(Blocks.SOUL_WALL_TORCH, cutout), Map.entry(Blocks.LANTERN, cutout),
                    Map.entry(Blocks.SOUL_LANTERN, cutout), Map.entry(Blocks.CAMPFIRE, cutout), Map.entry(Blocks.SOUL_CAMPFIRE, cutout));
        }
        return typeByBlock;
    }

    public static RenderType getChunkRenderType(BlockState state) {
        return typeByBlock().getOrDefault(state.getBlock(), RenderType.solid());
    }

    /** Water is translucent, every other fluid solid. */
    public static RenderType getRenderLayer(FluidState fluidState) {
        // The real method goes by fluid type, so flowing water is translucent too; here only a
        // state equal to still water's is.
        return fluidState.equals(Blocks.WATER.defaultBlockState().getFluidState()) ? RenderType.translucent() : RenderType.solid();
    }
}
