/*
 * Hooks chunk-section meshing so that, while ViewModeController reports the view as engaged, every
 * block in a section is re-emitted through a TintedVertexConsumer. Each block's opacity comes from
 * ChunkRefresher.getBlockAlpha. Engagement is only checked when a section is meshed, so sections
 * must be rebuilt after it changes, which ViewModeController does by marking sections dirty. A
 * failure on one block is swallowed so the rest of the section still meshes.
 */
package com.elmenix.ac130.render;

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

public final class ChunkOverlayAppender {
    private ChunkOverlayAppender() {}

    /**
     * Each call adds one more listener, so calling it twice would attach the appender twice per
     * section.
     */
    public static void register() {
        ChunkMeshEvent.BUS.addListener(event -> onChunkMesh((ChunkMeshEvent) event));
    }

    private static void onChunkMesh(ChunkMeshEvent event) {
        // Sections meshed while not engaged get no appender and keep their plain mesh until
        // rebuilt.
        if (!ViewModeController.isEngaged()) {
            return;
        }
        event.addMeshAppender(ChunkOverlayAppender::appendMeshes);
    }

    private static void appendMeshes(MeshAppender.Context context) {
        BlockAndTintGetter level = context.blockRenderView();
        SectionPos sectionPos = context.sectionOrigin();
        Function<RenderType, VertexConsumer> bufferSource = context.vertexConsumerProvider();

        // The dispatcher and one random source are shared by all blocks of the section.
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RandomSource random = RandomSource.m_216327_();

        PoseStack singlePose = new PoseStack();

        int baseX = sectionPos.m_123229_();
        int baseY = sectionPos.m_123234_();
        int baseZ = sectionPos.m_123239_();

        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

        // Visits all 4096 positions of the 16×16×16 section, offset from the section's origin
        // coordinates.
        for (int dx = 0; dx < 16; dx++) {
            for (int dy = 0; dy < 16; dy++) {
                for (int dz = 0; dz < 16; dz++) {
                    blockPos.m_122178_(baseX + dx, baseY + dy, baseZ + dz);
                    BlockState state = level.m_8055_(blockPos);
                    if (state.m_60795_()) {
                        continue;
                    }

                    // A block whose alpha is 0 or less adds no geometry at all.
                    float blockAlpha = ChunkRefresher.getBlockAlpha(state.m_60734_());
                    if (blockAlpha <= 0f) {
                        continue;
                    }

                    // Values above 1 are clamped, so the tint channel stays within 0–255; for
                    // example, 0.5 gives 127 after truncation.
                    int alpha = (int) (Math.min(1f, blockAlpha) * 255f);

                    // Each block gets its own push and translation by its offset in the section;
                    // the matching pop at the end runs even when rendering fails, because
                    // exceptions are caught inside, so translations never accumulate.
                    singlePose.m_85836_();
                    singlePose.m_252880_(dx, dy, dz);

                    FluidState fluidState = state.m_60819_();
                    // The fluid and model checks are independent, so a block with both a fluid and
                    // a model emits both, with the fluid first.
                    if (!fluidState.m_76178_()) {
                        VertexConsumer base = bufferSource.apply(ItemBlockRenderTypes.m_109287_(fluidState));
                        VertexConsumer tinted = new TintedVertexConsumer(base, alpha);
                        try {
                            dispatcher.m_234363_(blockPos, level, tinted, state, fluidState);
                        } catch (Exception ignored) {
                        }
                    }

                    if (state.m_60799_() == RenderShape.MODEL) {
                        RenderType renderType = resolveRenderType(state);
                        VertexConsumer base = bufferSource.apply(renderType);
                        VertexConsumer tinted = new TintedVertexConsumer(base, alpha);
                        try {
                            // Any exception here is dropped, so a block that fails partway may
                            // leave only part of its geometry in the buffer.
                            dispatcher.renderBatched(state, blockPos, level, singlePose, tinted, false, random, ModelData.EMPTY, renderType);
                        } catch (Exception ignored) {
                        }
                    }

                    singlePose.m_85849_();
                }
            }
        }
    }

    /**
     * Falls back to RenderType.m_110463_() when the lookup returns null or throws.
     */
    private static RenderType resolveRenderType(BlockState state) {
        try {
            RenderType type = ItemBlockRenderTypes.m_109282_(state);
            return type != null ? type : RenderType.m_110463_();
        } catch (Exception ignored) {
            return RenderType.m_110463_();
        }
    }
}
