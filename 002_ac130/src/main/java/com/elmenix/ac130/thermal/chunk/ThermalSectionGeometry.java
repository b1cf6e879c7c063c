/*
 * While thermal rendering is active, adds an extra renderer to each compiled section that may hold
 * heat-source blocks. That renderer redraws those blocks into the section's chunk buffers through
 * IntensityVertexConsumer, using an intensity derived from each block's heat. A cheap section
 * check filters first, then the renderer scans all 16×16×16 positions, drawing fluid geometry and
 * then model geometry per block. Uncertain checks lean toward rendering, and errors are contained
 * per block.
 */
package com.elmenix.ac130.thermal.chunk;

import com.elmenix.ac130.core.HeatSourceTracker;
import com.elmenix.ac130.core.IntensityVertexConsumer;
import com.elmenix.ac130.core.ThermalMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * 热成像开启时，经 addRenderer() 为含热源方块的 section 追加按热度着色的几何。
 */
@EventBusSubscriber(modid = "ac130", value = Dist.CLIENT)
public final class ThermalSectionGeometry {

    private ThermalSectionGeometry() {}

    @SubscribeEvent
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        // Checked when the event fires for a section, not when the added renderer later runs.
        if (!ThermalMode.isRendering()) return;
        BlockPos origin = event.getSectionOrigin();
        if (!hasThermalBlocks(event.getLevel(), origin)) return; // 跳过全空气或无热源的 section。
        // The origin is captured for the lambda; the renderer reads blocks from the context's
        // region, not from the live level.
        event.addRenderer(ctx -> renderThermalSection(ctx, origin));
    }

    /** 该 section 是否可能含热源方块；出错或无法判断时返回 true。 */
    private static boolean hasThermalBlocks(Level level, BlockPos origin) {
        try {
            // An arithmetic shift by 4 turns block X/Z into chunk coordinates and floors
            // negatives: x = -17 gives -2.
            ChunkAccess chunk = level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
            int idx = level.getSectionIndex(origin.getY());
            LevelChunkSection[] sections = chunk.getSections();
            // If the index falls outside the chunk's sections the answer is unknown, so returning
            // true keeps the section rather than skipping it.
            if (idx < 0 || idx >= sections.length) return true;
            LevelChunkSection sec = sections[idx];
            if (sec == null) return true;
            if (sec.hasOnlyAir()) return false;
            // maybeHas tests the section's palette states rather than each block, so true means
            // only possibly present; false lets the whole section be skipped.
            return sec.maybeHas(s -> HeatSourceTracker.getBlockHeat(s.getBlock()) > 0f);
        } catch (Throwable t) {
            // Failing open costs a full scan but never drops heat geometry.
            return true;
        }
    }

    private static void renderThermalSection(AddSectionGeometryEvent.SectionRenderingContext ctx,
                                             BlockPos origin) {
        BlockAndTintGetter region = ctx.getRegion();
        PoseStack poseStack = ctx.getPoseStack();
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        RandomSource random = RandomSource.create();
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();

        // One mutable position is reused for all 4096 lookups to avoid allocating per block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    // The region is queried in world coordinates (origin plus offset), while the
                    // pose stack below is translated by local x, y, z.
                    pos.set(ox + x, oy + y, oz + z);
                    BlockState state = region.getBlockState(pos);
                    if (state.isAir()) continue;
                    float h = HeatSourceTracker.getBlockHeat(state.getBlock());
                    // Non-positive heat skips the block. Otherwise heat is clamped to 1 before
                    // scaling: h = 0.5 gives (int) 127.5 = 127, and h = 2.0 gives 255.
                    if (h <= 0f) continue;

                    // 热度映射为 0–255 的强度。
                    int intensity = (int) (Math.min(1.0f, h) * 255.0f);

                    // ===== PASS 1：流体 =====
                    FluidState fluid = state.getFluidState();
                    // The fluid pass runs before the model check, so fluids are drawn even for
                    // states whose render shape is not MODEL.
                    if (!fluid.isEmpty()) {
                        // The fluid's layer goes through safeRenderType so that
                        // getOrCreateChunkBuffer always receives a usable chunk layer.
                        RenderType flLayer = safeRenderType(ItemBlockRenderTypes.getRenderLayer(fluid));
                        try {
                            VertexConsumer fluidBuf = ctx.getOrCreateChunkBuffer(flLayer);
                            IntensityVertexConsumer fluidOverride =
                                    new IntensityVertexConsumer(fluidBuf, intensity);
                            dispatcher.renderLiquid(pos, region, fluidOverride, state, fluid);
                        } catch (Exception ignored) {
                        }
                    }

                    // ===== PASS 2：固体方块 =====
                    if (state.getRenderShape() != RenderShape.MODEL) continue;
                    // The buffer layer and the layer passed to renderBatched are the same value,
                    // so the geometry lands in the matching buffer.
                    RenderType baseLayer = safeRenderType(ItemBlockRenderTypes.getChunkRenderType(state));
                    try {
                        VertexConsumer baseBuf = ctx.getOrCreateChunkBuffer(baseLayer);
                        IntensityVertexConsumer solidOverride =
                                new IntensityVertexConsumer(baseBuf, intensity);
                        // Push, translate and pop inside try/finally keep the pose stack balanced
                        // even if rendering throws, so later blocks are not offset.
                        poseStack.pushPose();
                        try {
                            poseStack.translate(x, y, z);
                            // With checkSides = false every face is drawn, including faces
                            // normally culled against neighbouring blocks.
                            dispatcher.renderBatched(state, pos, region, poseStack, solidOverride,
                                    false, random, ModelData.EMPTY, baseLayer);
                        } finally {
                            poseStack.popPose();
                        }
                    } catch (Exception e) {
                        // 单方块错误吞没，不影响整个 section。
                    }
                }
            }
        }
    }

    /**
     * Returns rt only if it is a registered chunk layer (its id is not -1). A null layer, a
     * non-chunk layer or any exception falls back to cutout.
     */
    private static RenderType safeRenderType(RenderType rt) {
        try {
            if (rt != null && rt.getChunkLayerId() != -1) return rt;
        } catch (Throwable ignored) {
        }
        return RenderType.cutout();
    }
}
