// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.21.1): a block's state (one per block here) and what it answers.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final boolean air, canOcclude, solid;
    private final MapColor mapColor;
    private final VoxelShape shape, collisionShape;
    private final RenderShape renderShape;
    private final FluidState fluidState;

    public BlockState(Block owner, boolean air, MapColor mapColor, VoxelShape shape, VoxelShape collisionShape, boolean canOcclude,
                      boolean solid, RenderShape renderShape, FluidState fluidState) {
        this.owner = owner; this.air = air; this.mapColor = mapColor; this.shape = shape; this.collisionShape = collisionShape;
        this.canOcclude = canOcclude; this.solid = solid; this.renderShape = renderShape; this.fluidState = fluidState;
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean isAir() { return air; }
    public boolean canOcclude() { return canOcclude; }
    public boolean blocksMotion() { return solid; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return mapColor; }
    /**
     * Returns the one fixed shape and ignores level and pos; Minecraft asks the block, whose shape
     * can depend on position, as for offset plants.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return shape; }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return collisionShape; }
    public FluidState getFluidState() { return fluidState; }
    public RenderShape getRenderShape() { return renderShape; }

    @Override public String toString() { return owner.toString(); }
}
