// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.21.1): the blocks of the flat world and the heat sources, with their real map colours and shapes.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape LANTERN_SHAPE = Shapes.or(Block.box(5, 0, 5, 11, 7, 11), Block.box(6, 7, 6, 10, 9, 10));
    private static final VoxelShape CAMPFIRE_SHAPE = Block.box(0, 0, 0, 16, 7, 16);
    // A full block less the basin (2..14, 4..16) and the arches under it: a floor, four walls, four L-shaped feet.
    private static final VoxelShape CAULDRON_SHAPE = Shapes.or(Block.box(0, 3, 0, 16, 4, 16),
            Block.box(0, 4, 0, 2, 16, 16), Block.box(14, 4, 0, 16, 16, 16), Block.box(2, 4, 0, 14, 16, 2), Block.box(2, 4, 14, 14, 16, 16),
            Block.box(0, 0, 0, 2, 3, 4), Block.box(2, 0, 0, 4, 3, 2), Block.box(14, 0, 0, 16, 3, 4), Block.box(12, 0, 0, 14, 3, 2),
            Block.box(0, 0, 12, 2, 3, 16), Block.box(2, 0, 14, 4, 3, 16), Block.box(14, 0, 12, 16, 3, 16), Block.box(12, 0, 14, 14, 3, 16));

    public static final Block AIR = register("air", new Block(true, MapColor.NONE, Shapes.empty(), false, false, false, RenderShape.INVISIBLE, Fluids.EMPTY));
    public static final Block STONE = register("stone", full(MapColor.STONE));
    public static final Block GRASS_BLOCK = register("grass_block", full(MapColor.GRASS));
    public static final Block DIRT = register("dirt", full(MapColor.DIRT));
    /**
     * Only the source state exists; Minecraft's water block has one state for each of its sixteen
     * levels.
     */
    public static final Block WATER = register("water", liquid(MapColor.WATER, Fluids.WATER));
    public static final Block LAVA = register("lava", liquid(MapColor.FIRE, Fluids.LAVA));
    public static final Block TORCH = register("torch", passable(MapColor.NONE, Block.box(6, 0, 6, 10, 10, 10)));
    /**
     * Only the north-facing shape exists here; Minecraft's wall torch has one state, and one
     * shape, for each horizontal facing.
     */
    public static final Block WALL_TORCH = register("wall_torch", passable(MapColor.NONE, Block.box(5.5, 3, 11, 10.5, 13, 16)));
    public static final Block FIRE = register("fire", passable(MapColor.FIRE, Block.box(0, 0, 0, 16, 1, 16)));
    public static final Block SOUL_FIRE = register("soul_fire", passable(MapColor.COLOR_LIGHT_BLUE, Block.box(0, 0, 0, 16, 1, 16)));
    /**
     * Like every block here it has a single state, so there are no lit or facing variants as in
     * Minecraft.
     */
    public static final Block FURNACE = register("furnace", full(MapColor.STONE));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", seeThrough(MapColor.STONE, CAULDRON_SHAPE, false));
    public static final Block MAGMA_BLOCK = register("magma_block", full(MapColor.NETHER));
    public static final Block SOUL_TORCH = register("soul_torch", passable(MapColor.NONE, Block.box(6, 0, 6, 10, 10, 10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", passable(MapColor.NONE, Block.box(5.5, 3, 11, 10.5, 13, 16)));
    public static final Block SMOKER = register("smoker", full(MapColor.STONE));
    public static final Block BLAST_FURNACE = register("blast_furnace", full(MapColor.STONE));
    /**
     * Only the standing shape exists; Minecraft's lantern also has a hanging state with its own
     * shape.
     */
    public static final Block LANTERN = register("lantern", seeThrough(MapColor.METAL, LANTERN_SHAPE, true));
    public static final Block SOUL_LANTERN = register("soul_lantern", seeThrough(MapColor.METAL, LANTERN_SHAPE, true));
    public static final Block CAMPFIRE = register("campfire", seeThrough(MapColor.PODZOL, CAMPFIRE_SHAPE, false));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", seeThrough(MapColor.PODZOL, CAMPFIRE_SHAPE, false));

    private Blocks() {}

    private static Block full(MapColor color) { return new Block(false, color, Shapes.block(), true, true, false, RenderShape.MODEL, Fluids.EMPTY); }
    private static Block liquid(MapColor color, Fluid fluid) { return new Block(false, color, Shapes.empty(), false, false, false, RenderShape.INVISIBLE, fluid); }
    private static Block passable(MapColor color, VoxelShape outline) { return new Block(false, color, outline, false, false, false, RenderShape.MODEL, Fluids.EMPTY); }
    private static Block seeThrough(MapColor color, VoxelShape shape, boolean forceSolid) { return new Block(false, color, shape, true, false, forceSolid, RenderShape.MODEL, Fluids.EMPTY); }

    private static Block register(String name, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block); }
}
