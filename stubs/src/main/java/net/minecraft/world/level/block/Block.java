// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.21.1): a block kind; its one (default) state carries its behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final BlockState defaultState;

    /** hasCollision=false also means it can't occlude (as noCollission() does); solid follows the game's rule from the collision box unless forced. */
    Block(boolean air, MapColor color, VoxelShape shape, boolean hasCollision, boolean occludes, boolean forceSolid, RenderShape render, Fluid fluid) {
        VoxelShape collision = hasCollision ? shape : Shapes.empty();
        boolean solid = forceSolid;
        if (!solid && !collision.isEmpty()) {
            AABB b = collision.bounds();
            solid = b.getSize() >= 0.7291666666666666 || b.maxY - b.minY >= 1.0;
        }
        defaultState = new BlockState(this, air, color, shape, collision, hasCollision && occludes, solid, render, fluid.defaultFluidState());
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** A shape in pixel units (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
