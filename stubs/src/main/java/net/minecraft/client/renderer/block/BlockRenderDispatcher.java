// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft 1.21.1 + NeoForge): one quad per visible face of a block's shape box (full cube if empty) or fluid surface; the consumer counts them.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    // Per face (down, up, north, south, west, east): neighbour offset then the 4 corners as bits (1 = max x, 2 = max y, 4 = max z).
    private static final int[][] FACES = {
            {0, -1, 0, 4, 0, 1, 5}, {0, 1, 0, 2, 6, 7, 3}, {0, 0, -1, 3, 1, 0, 2},
            {0, 0, 1, 6, 4, 5, 7}, {-1, 0, 0, 2, 0, 4, 6}, {1, 0, 0, 7, 5, 1, 3}};
    private static final float[][] UVS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer,
                              boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
        // Draws one white, full-bright quad per face of the shape's bounding box, where Minecraft
        // tessellates the baked block model with lighting and tint.
        VoxelShape shape = state.getShape(level, pos);
        AABB box = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
        Matrix4f pose = poseStack.last().pose();
        for (int[] face : FACES) {
            if (checkSides && level.getBlockState(new BlockPos(pos.getX() + face[0], pos.getY() + face[1], pos.getZ() + face[2])).canOcclude())
                continue;
            quad(consumer, pose, face, (float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY,
                    (float) box.maxZ, 0xFFFFFFFF);
        }
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
        float x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockPos above = new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        // The top is either full height or 8/9, ignoring the fluid's level and its neighbours,
        // unlike Minecraft's per-corner fluid heights.
        float top = level.getBlockState(above).getFluidState().equals(fluidState) ? 1.0F : 8.0F / 9.0F;
        for (int[] face : FACES) {
            BlockState neighbour = level.getBlockState(new BlockPos(pos.getX() + face[0], pos.getY() + face[1], pos.getZ() + face[2]));
            if (neighbour.getFluidState().equals(fluidState) || neighbour.canOcclude()) continue;
            quad(consumer, null, face, x, y, z, x + 1, y + top, z + 1, 0xFFFFFFFF);
        }
    }

    private static void quad(VertexConsumer consumer, Matrix4f pose, int[] face, float x0, float y0, float z0, float x1, float y1, float z1,
                             int color) {
        for (int i = 0; i < 4; i++) {
            int corner = face[3 + i];
            float x = (corner & 1) != 0 ? x1 : x0, y = (corner & 2) != 0 ? y1 : y0, z = (corner & 4) != 0 ? z1 : z0;
            (pose == null ? consumer.addVertex(x, y, z) : consumer.addVertex(pose, x, y, z)).setColor(color).setUv(UVS[i][0], UVS[i][1])
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(face[0], face[1], face[2]);
        }
    }
}
