// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.21.1): the fluid in a block and its level (8 = source).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && amount == 8; }
    public boolean is(Fluid fluid) { return type == fluid; }

    /** Full height under the same fluid, else amount/9 of a block. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        float h = level != null && level.getFluidState(pos.above()).getType() == type ? 1.0F : amount / 9.0F;
        return Shapes.box(0, 0, 0, 1, h, 1);
    }

    @Override public String toString() { return "FluidState{" + type + (isEmpty() ? "" : ", amount=" + amount) + "}"; }
}
