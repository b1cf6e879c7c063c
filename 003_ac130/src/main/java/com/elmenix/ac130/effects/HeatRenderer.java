/*
 * Draws HeatCache's latest snapshot in world space for each frame while the view is active. It
 * draws one colored box around every absorbing block within 64 blocks of the camera, then one
 * textured glow square just above every heated block within 25 blocks. Both passes build
 * camera-relative vertices into a single shared BufferBuilder and upload them before the next pass
 * begins the buffer again, so the passes run one after the other. Each pass sets the blend, depth
 * and cull state it needs and restores the defaults afterward.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

public class HeatRenderer {

    /**
     * Shared by both passes; each pass begins it and ends it exactly once, even when it draws
     * nothing.
     */
    private static final BufferBuilder vb = new BufferBuilder(4096);

    private static final ResourceLocation glowTexture =
            new ResourceLocation("ac130", "textures/entity/heat_glow.png");

    /**
     * Makes each glow a 1.1-block square that overhangs the block by 0.05 on every side.
     */
    private static final float GLOW_HALF_SIZE = 0.55f;

    private static void renderExtra(PoseStack poseStack, Camera camera) {
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!Elmenix.isViewActive()) return;
        Vec3 cam = camera.m_90583_();
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        // Vertices are built relative to this camera position, so the floats stay small near the
        // viewer.
        double cx = cam.f_82479_, cy = cam.f_82480_, cz = cam.f_82481_;

        renderHeatBoxes(mat, cx, cy, cz);
        renderGlowSprites(mat, cx, cy, cz);
        renderExtra(poseStack, camera);
    }

    private static void renderHeatBoxes(Matrix4f mat, double cx, double cy, double cz) {
        if (EmbeddiumCompat.isActive()) return;
        int count = HeatCache.getAbsorbCount();
        if (count == 0) return;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        vb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int drawn = 0;

        for (int n = 0; n < count; n++) {
            long packed = HeatCache.getAbsorbPos(n);
            float intensity = HeatCache.getAbsorbValue(n);
            // Unpacks the long key that HeatCache built with m_121878_.
            int bx = BlockPos.m_121983_(packed);
            int by = BlockPos.m_122008_(packed);
            int bz = BlockPos.m_122015_(packed);

            float lx = (float)(bx - cx);
            float ly = (float)(by - cy);
            float lz = (float)(bz - cz);
            // Compares squared distances to avoid a square root; the limit is 64 blocks.
            if (lx*lx + ly*ly + lz*lz > 64f * 64f) continue;

            BlockPos pos = new BlockPos(bx, by, bz);
            BlockState state = level.m_8055_(pos);

            AABB box;
            try {
                VoxelShape shape = state.m_60808_(level, pos);
                // An empty shape or a failed lookup falls back to a full unit cube, so every
                // listed block still gets a box.
                if (shape.m_83281_()) {
                    box = new AABB(0, 0, 0, 1, 1, 1);
                } else {
                    box = shape.m_83215_();
                }
            } catch (Exception e) {
                box = new AABB(0, 0, 0, 1, 1, 1);
            }

            // Despite its name, a sets the green channel from the weight, for example 0.5 gives
            // 127; alpha stays 255.
            int a = (int)(Math.min(1.0f, intensity) * 255);
            // Pushes each face 0.01 outside the block so the box does not z-fight with the block's
            // own faces.
            float minX = lx + (float)box.f_82288_ - 0.01f;
            float maxX = lx + (float)box.f_82291_ + 0.01f;
            float minY = ly + (float)box.f_82289_ - 0.01f;
            float maxY = ly + (float)box.f_82292_ + 0.01f;
            float minZ = lz + (float)box.f_82290_ - 0.01f;
            float maxZ = lz + (float)box.f_82293_ + 0.01f;

            // Six faces of four vertices each: top, bottom, then the min-Z, max-Z, min-X and max-X
            // sides.
            vb.m_252986_(mat, minX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();

            vb.m_252986_(mat, minX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();

            vb.m_252986_(mat, maxX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();

            vb.m_252986_(mat, minX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();

            vb.m_252986_(mat, minX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, minX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();

            vb.m_252986_(mat, maxX, minY, maxZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, minY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, minZ).m_6122_(0, a, 0, 255).m_5752_();
            vb.m_252986_(mat, maxX, maxY, maxZ).m_6122_(0, a, 0, 255).m_5752_();

            drawn++;
        }

        // Ending the buffer without uploading discards the vertices and leaves the builder free
        // for the next pass's begin.
        if (drawn == 0) { vb.m_231175_(); return; }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(vb.m_231175_());
        RenderSystem.disableBlend();
    }

    private static void renderGlowSprites(Matrix4f mat, double cx, double cy, double cz) {
        int count = HeatCache.getHeatCount();
        if (count == 0) return;

        vb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int drawn = 0;

        for (int n = 0; n < count; n++) {
            long packed = HeatCache.getHeatPos(n);
            float intensity = HeatCache.getHeatValue(n);

            int bx = BlockPos.m_121983_(packed);
            int by = BlockPos.m_122008_(packed);
            int bz = BlockPos.m_122015_(packed);

            float lx = (float)(bx - cx);
            float ly = (float)(by - cy);
            float lz = (float)(bz - cz);
            // Glows are limited to 25 blocks, a tighter limit than the 64 used for boxes.
            if (lx*lx + ly*ly + lz*lz > 25f * 25f) continue;
            float w = lx + 0.5f;
            // Sits 0.001 above the top face of the block to avoid z-fighting with it.
            float h = ly + 1.001f;
            float t = lz + 0.5f;

            // Heat 0.5 gives alpha 177 and green 227; even faint heat stays at least 100 opaque.
            int a = 100 + (int)(intensity * 155);
            int r = 0;
            int g = 200 + (int)(intensity * 55);
            int b = 0;

            // UV corners map the glow texture once across the quad.
            vb.m_252986_(mat, w - GLOW_HALF_SIZE, h, t - GLOW_HALF_SIZE)
                    .m_7421_(0, 0).m_6122_(r, g, b, a).m_5752_();
            vb.m_252986_(mat, w - GLOW_HALF_SIZE, h, t + GLOW_HALF_SIZE)
                    .m_7421_(0, 1).m_6122_(r, g, b, a).m_5752_();
            vb.m_252986_(mat, w + GLOW_HALF_SIZE, h, t + GLOW_HALF_SIZE)
                    .m_7421_(1, 1).m_6122_(r, g, b, a).m_5752_();
            vb.m_252986_(mat, w + GLOW_HALF_SIZE, h, t - GLOW_HALF_SIZE)
                    .m_7421_(1, 0).m_6122_(r, g, b, a).m_5752_();
            drawn++;
        }

        if (drawn == 0) { vb.m_231175_(); return; }

        RenderSystem.enableBlend();
        // Additive blending makes overlapping glows brighten rather than cover each other.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so glows don't hide one another, and culling is off so the quads
        // show from below as well.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, glowTexture);
        BufferUploader.m_231202_(vb.m_231175_());

        // Restores the default state so later rendering is unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
