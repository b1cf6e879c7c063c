// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.21.1): a raycast segment and which block/fluid shapes it stops on.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Entity getEntity() { return entity; }
    /**
     * Ignores the entity, while Minecraft passes a collision context built from it, which can
     * change collision shapes.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.shape.get(state, level, pos); }
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) { return fluid.canPick.test(state) ? state.getShape(level, pos) : Shapes.empty(); }

    interface ShapeGetter { VoxelShape get(BlockState state, BlockGetter level, BlockPos pos); }

    public enum Block {
        /**
         * VISUAL reads the collision shape in this stub, while Minecraft uses the block's visual
         * shape.
         */
        COLLIDER(BlockState::getCollisionShape), OUTLINE(BlockState::getShape), VISUAL(BlockState::getCollisionShape);

        private final ShapeGetter shape;

        Block(ShapeGetter shape) { this.shape = shape; }
    }

    public enum Fluid {
        NONE(s -> false), SOURCE_ONLY(FluidState::isSource), ANY(s -> !s.isEmpty()), WATER(s -> s.is(Fluids.WATER));

        private final Predicate<FluidState> canPick;

        Fluid(Predicate<FluidState> canPick) { this.canPick = canPick; }

        public boolean canPick(FluidState state) { return canPick.test(state); }
    }
}
