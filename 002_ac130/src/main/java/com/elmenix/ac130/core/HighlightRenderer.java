/*
 * Draws thermal-vision overlays in world space, but only while ThermalMode reports thermal as
 * active. It draws green filled boxes around block heat sources, then additive textured glow
 * squares above heat points. Positions come from HeatSourceTracker by index and are turned into
 * camera-relative floats before the PoseStack matrix transforms them. Each pass fills one
 * Tesselator buffer, sets its own blend, depth and shader state, draws once, and resets part of
 * that state afterwards.
 */
package com.elmenix.ac130.core;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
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

/**
 * 单遍渲染热源。
 *
 * <p><b>方块热源：</b>获取方块形状包围盒，向外扩展 0.01，纯绿色填充渲染。
 * <b>热源光斑：</b>在热源方块上方渲染热斑纹理。
 *
 * <p>所有方块热源渲染使用纯绿色（亮度由 HeatSourceTracker 决定），
 * 无颜色区分。
 */
public class HighlightRenderer {

    // ===== 热斑纹理 =====
    private static final ResourceLocation HEAT_GLOW_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/heat_glow.png");

    // -- 尺寸 --
    private static final float GLOW_HALF_SIZE = 0.55f;

    /**
     * Called with the frame's pose stack and camera. Each pass subtracts the camera position from
     * block coordinates, so vertex values stay small floats instead of large world doubles.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        if (!ThermalMode.isThermalActive()) {
            return;
        }
        Vec3 camPos = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        double camX = camPos.x;
        double camY = camPos.y;
        double camZ = camPos.z;

        renderBlockBoxes(matrix, camX, camY, camZ);
        renderGlowMarkers(matrix, camX, camY, camZ);
        renderPlaceholder(poseStack, camera);
    }

    // ===== 方块热源：包围盒填充 =====
    // addVertex() 返回被消费的 VertexConsumer，必须链式调用 .setColor()
    private static void renderBlockBoxes(Matrix4f matrix, double camX, double camY, double camZ) {
        // 渲染器检测通过时跳过
        if (com.elmenix.ac130.core.RendererDetector.isSupported()) return;

        int blockCount = HeatSourceTracker.getBlockHeatCount();
        if (blockCount == 0) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // A single QUADS buffer with position and colour per vertex collects every box, so all
        // boxes go out in one draw call.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int drawn = 0;

        for (int i = 0; i < blockCount; i++) {
            long key = HeatSourceTracker.getBlockHeatKey(i);
            float intensity = HeatSourceTracker.getBlockHeatValue(i);
            // The key is a packed BlockPos long, and the static getters unpack its x, y and z.
            int x = BlockPos.getX(key);
            int y = BlockPos.getY(key);
            int z = BlockPos.getZ(key);
            float dx = (float)(x - camX);
            float dy = (float)(y - camY);
            float dz = (float)(z - camZ);

            // Skips blocks more than 64 blocks away by comparing the squared distance with 4096,
            // which avoids a square root. For example, offsets 40, 40, 30 give 4100 and are
            // skipped.
            if (dx * dx + dy * dy + dz * dz > 64 * 64) continue;

            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            AABB bb;
            try {
                VoxelShape shape = state.getShape(level, pos);
                // Shape bounds are block-local, 0..1 for a full cube and smaller for partial
                // blocks. An empty shape, or any exception while reading the shape, falls back to
                // the unit cube so the block is still drawn.
                bb = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
            } catch (Exception e) {
                bb = new AABB(0, 0, 0, 1, 1, 1);
            }

            // Intensity is capped at 1 and scaled to 0..255, so 0.5 gives 127. The result becomes
            // the green channel, while the vertex alpha stays at 255.
            int alpha = (int) (Math.min(1.0f, intensity) * 255f);

            // Camera-relative min and max corners, each pushed 0.01 outward so the box faces sit
            // just outside the block's own faces.
            float v0x = dx + (float) bb.minX - 0.01f, v0y = dy + (float) bb.minY - 0.01f, v0z = dz + (float) bb.minZ - 0.01f;
            // Each face below lists its four corners in order around the face, as QUADS mode
            // needs, so every box adds 24 vertices.
            float v1x = dx + (float) bb.maxX + 0.01f, v1y = dy + (float) bb.maxY + 0.01f, v1z = dz + (float) bb.maxZ + 0.01f;

            // Top (+Y)
            builder.addVertex(matrix, v0x, v1y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v1y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v0z).setColor(0, alpha, 0, 255);
            // Bottom (-Y)
            builder.addVertex(matrix, v0x, v0y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v0y, v1z).setColor(0, alpha, 0, 255);
            // Front (-Z)
            builder.addVertex(matrix, v1x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v1y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v0z).setColor(0, alpha, 0, 255);
            // Back (+Z)
            builder.addVertex(matrix, v0x, v0y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v0y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v1y, v1z).setColor(0, alpha, 0, 255);
            // Left (-X)
            builder.addVertex(matrix, v0x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v0y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v1y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v0x, v1y, v0z).setColor(0, alpha, 0, 255);
            // Right (+X)
            builder.addVertex(matrix, v1x, v0y, v1z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v0y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v0z).setColor(0, alpha, 0, 255);
            builder.addVertex(matrix, v1x, v1y, v1z).setColor(0, alpha, 0, 255);

            drawn++;
        }

        // When the distance cut removed everything, the builder is still built to close it, and no
        // GL state is touched.
        if (drawn == 0) {
            builder.build();
            return;
        }

        // Default alpha blending, with depth test and depth writes on, so boxes are hidden by
        // nearer terrain and write depth for what follows.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        MeshData mesh = builder.build();
        // build() may give null for an empty buffer; the check keeps that case away from the draw
        // call.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        // Only blending is switched back off; depth test and depth writes stay as set above.
        RenderSystem.disableBlend();
    }

    // ===== 热源光斑（亮绿，叠加混合） =====
    private static void renderGlowMarkers(Matrix4f matrix, double camX, double camY, double camZ) {
        int heatCount = HeatSourceTracker.getHeatCount();
        if (heatCount == 0) return;

        // Glows carry texture UVs plus a vertex colour that tints the glow texture.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int drawn = 0;

        for (int i = 0; i < heatCount; i++) {
            long key = HeatSourceTracker.getHeatKey(i);
            float intensity = HeatSourceTracker.getHeatValue(i);
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            float dx = (float)(x - camX), dy = (float)(y - camY), dz = (float)(z - camZ);

            // Glows use a tighter 25-block radius, so a squared distance over 625 is skipped.
            if (dx * dx + dy * dy + dz * dz > 25 * 25) continue;

            // The quad is centred on the block's top face (x+0.5, z+0.5) and lifted 0.001 above
            // y+1 so it does not sit exactly on that surface.
            float ox = dx + 0.5f;
            float oy = dy + 1.001f;
            float oz = dz + 0.5f;
            // A half size of 0.55 makes each glow 1.1 blocks wide, slightly wider than the block.
            float s = GLOW_HALF_SIZE;

            // For intensity 0..1, alpha runs 100..255 and green runs 200..255. For example, 0.4
            // gives alpha 162 and green 222, so weak sources stay visible.
            int alpha = 100 + (int)(intensity * 155);
            int r = 0, g = 200 + (int)(intensity * 55), b = 0;

            // A flat horizontal square whose UVs span the whole texture from (0,0) to (1,1).
            builder.addVertex(matrix, ox - s, oy, oz - s).setUv(0.0f, 0.0f).setColor(r, g, b, alpha);
            builder.addVertex(matrix, ox - s, oy, oz + s).setUv(0.0f, 1.0f).setColor(r, g, b, alpha);
            builder.addVertex(matrix, ox + s, oy, oz + s).setUv(1.0f, 1.0f).setColor(r, g, b, alpha);
            builder.addVertex(matrix, ox + s, oy, oz - s).setUv(1.0f, 0.0f).setColor(r, g, b, alpha);
            drawn++;
        }

        if (drawn == 0) {
            builder.build();
            return;
        }

        RenderSystem.enableBlend();
        // Source colour times source alpha is added to the framebuffer, so overlapping glows
        // brighten instead of covering each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the flat quad shows from above and below whatever its winding.
        RenderSystem.disableCull();
        // Depth writes are off, so glows still test against existing depth but never occlude each
        // other or later geometry.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, HEAT_GLOW_TEXTURE);
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        // Undoes this pass's depth-mask, cull and blend-function changes before blending is
        // switched off.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void renderPlaceholder(PoseStack poseStack, Camera camera) {}
}
