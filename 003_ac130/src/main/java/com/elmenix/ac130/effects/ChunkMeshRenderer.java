/*
 * Hooks into Embeddium chunk meshing so that, while Elmenix reports the pipeline active, each
 * block in a section whose type has a positive HeatCache alpha is drawn again through
 * TintedVertexConsumer at that alpha. register adds onChunkMesh as a listener, onChunkMesh
 * attaches appendMeshes for that build, and appendMeshes walks the section's 4096 positions,
 * drawing any fluid and then any MODEL-shape block into the buffer chosen for it.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

import org.embeddedt.embeddium.api.ChunkMeshEvent;
import org.embeddedt.embeddium.api.MeshAppender;

/**
 * Appends alpha-tinted block and fluid meshes to Embeddium chunk sections
 * while the elmenix pipeline is active.
 */
public final class ChunkMeshRenderer {

    private ChunkMeshRenderer() {}

    /**
     * Call once; each call adds another listener, and each listener would append the overlay a
     * further time.
     */
    public static void register() {
        ChunkMeshEvent.BUS.addListener(ChunkMeshRenderer::onChunkMesh);
    }

    /** Adds the elmenix mesh appender while the elmenix pipeline is active. */
    private static void onChunkMesh(final ChunkMeshEvent event) {
        // Checked when a section is meshed, so sections built earlier lack the overlay until
        // rebuilt. This is why Elmenix marks sections around the camera for rebuild.
        if (!Elmenix.isActive()) return;

        // The activity check is not repeated inside appendMeshes, so a build that starts while
        // active gets the overlay.
        event.addMeshAppender(ChunkMeshRenderer::appendMeshes);
    }

    /**
     * One dispatcher, random source and pose stack are created per section build and shared by all
     * its positions.
     */
    private static void appendMeshes(MeshAppender.Context ctx) {
        BlockAndTintGetter blockView = ctx.blockRenderView();
        SectionPos sectionOrigin = ctx.sectionOrigin();
        Function<RenderType, VertexConsumer> vcp = ctx.vertexConsumerProvider();

        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RandomSource random = RandomSource.m_216327_();
        PoseStack poseStack = new PoseStack();

        // Adding the 0–15 loop offsets to this origin gives the world position read from
        // blockView, while the pose stack below uses only the local offsets.
        final int i = sectionOrigin.m_123229_();
        final int j = sectionOrigin.m_123234_();
        final int k = sectionOrigin.m_123239_();

        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = 0; x < 16; x ++) {
            for (int y = 0; y < 16; y ++) {
                for (int z = 0; z < 16; z ++) {
                    pos.m_122178_(i + x, j + y, k + z);
                    final BlockState state = blockView.m_8055_(pos);
                    if (state.m_60795_()) continue;

                    // Alpha per block type from the heat cache; blocks
                    // without alpha are skipped.
                    float alphaF = HeatCache.getAlpha(state.m_60734_());
                    if (alphaF <= 0.0F)
                        continue;
                    // Clamped to 1 and scaled with truncation: 0.5 gives 127 (127.5 cut down), 1.7
                    // gives 255.
                    final int alpha = (int) (Math.min(1.0F, alphaF) * 255.0F);

                    // Paired with the pop at the end of the block so each translation applies to
                    // one block only; blocks skipped earlier never push.
                    poseStack.m_85836_();
                    poseStack.m_252880_(x, y, z);

                    FluidState fluidState = state.m_60819_();
                    if (!fluidState.m_76178_()) {
                        VertexConsumer fluidConsumer = vcp.apply(ItemBlockRenderTypes.m_109287_(fluidState));
                        TintedVertexConsumer tintedFluidConsumer = new TintedVertexConsumer(fluidConsumer, alpha);
                        try {
                            // Swallowing exceptions keeps one failing fluid or block from aborting
                            // the rest of the section; this call takes the position, not the pose
                            // stack.
                            dispatcher.m_234363_(pos, blockView, tintedFluidConsumer, state, fluidState);
                        } catch (Exception ignored) {}
                    }

                    // Only MODEL shapes are rendered here.
                    final RenderShape renderShape = state.m_60799_();
                    if (renderShape == RenderShape.MODEL) {
                        // A block that has both a fluid and a MODEL shape is drawn twice, once
                        // into each buffer.
                        RenderType renderType = getRenderType(state);
                        VertexConsumer consumer = vcp.apply(renderType);
                        TintedVertexConsumer tintedConsumer = new TintedVertexConsumer(consumer, alpha);
                        try {
                            dispatcher.renderBatched(state, pos, blockView, poseStack, tintedConsumer, false, random, ModelData.EMPTY, renderType);
                        } catch (Exception ignored) {}
                    }
                    poseStack.m_85849_();
                }
            }
        }
    }

    private static RenderType getRenderType(BlockState state) {
        try {
            // A null result or a throwing lookup falls back to the same default render type.
            RenderType rt = ItemBlockRenderTypes.m_109282_(state);
            return rt != null ? rt : RenderType.m_110463_();
        } catch (Exception e) {
            return RenderType.m_110463_();
        }
    }
}
