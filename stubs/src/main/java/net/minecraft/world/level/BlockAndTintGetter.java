// Stand-in for net.minecraft.world.level.BlockAndTintGetter (Minecraft 1.21.1): a block view that renderers read.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
