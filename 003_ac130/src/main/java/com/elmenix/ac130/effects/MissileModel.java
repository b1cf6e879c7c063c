/*
 * Loads the first mesh of the missile .acm resource as a shared instance and draws it. It draws
 * from one lazily built GPU vertex buffer, or, after a build or draw failure, by streaming its
 * triangles through a MultiBufferSource. get() and reset() manage the instance and its buffer. On
 * the buffer path, render() tints the shader green for a HighlightBufferSource, otherwise grey by
 * the packed light. flushBuffer() ends the missile texture's batch so vertices queued by the
 * fallback get drawn.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 从 missile.acm 加载的导弹模型（只使用第一个网格）。
 * 渲染时优先使用顶点缓冲，失败时回退到 MultiBufferSource。
 */
public final class MissileModel {
    private static final ResourceLocation MODEL_LOCATION =
            new ResourceLocation("ac130", "models/missile.acm");
    private static final ResourceLocation TEXTURE_LOCATION =
            new ResourceLocation("ac130", "textures/entity/missile.png");

    private final float[] positions;
    private final float[] uvs;
    private final float[] normals;
    /**
     * Triangle count; the arrays hold 9 position, 6 UV and 9 normal floats per triangle, used
     * unscaled.
     */
    private final int quadCount;

    private MissileModel(float[] positions, float[] uvs, float[] normals, int quadCount) {
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.quadCount = quadCount;
    }

    public int getQuadCount() { return quadCount; }

    private static MissileModel instance;
    /**
     * Set when a load returns null or throws, stopping further attempts until reset().
     */
    private static boolean loadFailed;
    /** 惰性构建的顶点缓冲。 */
    private VertexBuffer vertexBuffer;
    /** 构建或绘制失败后不再使用顶点缓冲。 */
    private boolean buildFailed;

    /**
     * Exceptions from load are swallowed without logging; a null result and an exception both end
     * in loadFailed.
     */
    public static MissileModel get() {
        if (instance == null && !loadFailed) {
            try {
                instance = load();
            } catch (Exception t) {
                instance = null;
            }
            if (instance == null) loadFailed = true;
        }
        return instance;
    }

    /** 重置缓存实例，使下一次 `get()` 重新尝试加载。 */
    public static void reset() {
        // Closes the old instance's GPU buffer before dropping it.
        if (instance != null && instance.vertexBuffer != null) {
            instance.vertexBuffer.close();
            instance.vertexBuffer = null;
        }
        instance = null;
        loadFailed = false;
    }

    private static MissileModel load() throws Exception {
        var rm = Minecraft.m_91087_().m_91098_();
        var opt = rm.m_213713_(MODEL_LOCATION);
        if (opt.isEmpty()) return null;
        AcmReader.AcmModel model;
        try (InputStream in = opt.get().m_215507_()) {
            model = AcmReader.read(in);
        }
        if (model.meshes.isEmpty()) return null;
        // Only the first mesh is kept; the remaining meshes and the file bounds are ignored, and
        // positions are not scaled.
        var m = model.meshes.get(0);
        return new MissileModel(m.positions, m.uvs, m.normals, m.quadCount);
    }

    /**
     * 提交导弹纹理 RenderType 的批次。
     */
    public static void flushBuffer(net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource) {
        // Ends only the missile render type's batch, drawing whatever renderLive queued into this
        // buffer source.
        bufferSource.m_109912_(RenderType.m_110458_(TEXTURE_LOCATION));
    }

    /**
     * 根据打包光照中的天空光、方块光以及世界的天空变暗程度计算亮度。
     */
    private static float computeBrightness(int packedLight) {
        // Unpacks 4-bit sky light from bits 20 to 23 and block light from bits 4 to 7.
        int skyLight = (packedLight >> 20) & 0xF;
        int blockLight = (packedLight >> 4) & 0xF;
        float dayFactor = 1.0f;
        var level = Minecraft.m_91087_().f_91073_;
        // With no level the sky counts fully; a darkening of 11 drives dayFactor to 0.
        if (level != null) dayFactor = 1.0f - level.m_7445_() / 11.0f;
        float skyB = (skyLight / 15.0f) * (0.15f + 0.85f * dayFactor);
        float blk = blockLight / 15.0f;
        // Example: sky 15, block 0 and darkening 0 give skyB = 1 and brightness 1.0; at darkening
        // 11 skyB is 0.15 and brightness is 0.22 + 0.78 * 0.15 = 0.337; with no light at all it
        // floors at 0.22.
        float bright = 0.22f + 0.78f * Math.max(skyB, blk);
        return bright;
    }

    /**
     * 设置着色器颜色：锁定时为绿色，否则按光照亮度缩放。
     */
    private static void applyColor(boolean lockedGreen, int packedLight) {
        // When locked, green replaces the light-based grey entirely.
        if (lockedGreen) {
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0f, 1f, 0f, 1f);
        } else {
            float b = computeBrightness(packedLight);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(b, b, b, 1f);
        }
    }

    /**
     * 渲染模型：优先通过顶点缓冲绘制，失败时回退到 MultiBufferSource。
     */
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Highlighting is detected by the buffer source's type, and only the buffer path uses it;
        // the fallback writes white vertices with packedLight and sets no shader colour.
        boolean lockedGreen = bufferSource instanceof HighlightBufferSource;
        // 首选路径：顶点缓冲
        if (!buildFailed) {
            // If the build fails, buildFailed is set and vertexBuffer stays null, so this call and
            // all later ones use renderLive.
            if (vertexBuffer == null) buildVertexBuffer();
            if (vertexBuffer != null) {
                try {
                    RenderType rt = RenderType.m_110458_(TEXTURE_LOCATION);
                    rt.m_110185_();
                    // The colour is set after the render type setup and reset to white after
                    // drawing, so it doesn't carry into later draws.
                    applyColor(lockedGreen, packedLight);
                    org.joml.Matrix4f modelView = new org.joml.Matrix4f(
                            com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix())
                            .mul(poseStack.m_85850_().m_252922_());
                    vertexBuffer.m_85921_();
                    vertexBuffer.m_253207_(modelView,
                            com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(),
                            com.mojang.blaze3d.systems.RenderSystem.getShader());
                    com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
                    com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    rt.m_110188_();
                    // Returning here skips renderLive; the catch below instead falls through to it
                    // within this same call.
                    return;
                } catch (Throwable ex) {
                    com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    RenderType.m_110458_(TEXTURE_LOCATION).m_110188_();
                    // 之后不再尝试顶点缓冲路径
                    buildFailed = true;
                }
            }
        }

        // 回退：通过 MultiBufferSource 输出
        renderLive(poseStack, bufferSource, packedLight);
    }

    /**
     * 从 `positions`/`uvs`/`normals` 构建并上传顶点缓冲。
     */
    private void buildVertexBuffer() {
        // Each triangle becomes four vertices with the third repeated; a failure leaves
        // vertexBuffer unchanged and sets buildFailed.
        try {
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder bb = tess.m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            for (int q = 0; q < quadCount; q++) {
                int pi = q * 9;
                int ti = q * 6;
                for (int k = 0; k < 4; k++) {
                    // 每个三角形输出为退化四边形：第四个顶点重复第三个顶点
                    int src = (k < 2) ? k : 2;
                    int p = pi + src * 3;
                    int t = ti + src * 2;
                    // Vertex colour is white and the light value fixed, so brightness and green
                    // come only from the shader colour set in render.
                    bb.m_5483_(positions[p], positions[p + 1], positions[p + 2])
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(uvs[t], uvs[t + 1])
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(15728880)
                            .m_5601_(normals[p], normals[p + 1], normals[p + 2])
                            .m_5752_();
                }
            }
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.m_85921_();
            vb.m_231221_(bb.m_231175_());
            VertexBuffer.m_85931_();
            // Closes any earlier buffer before replacing it.
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
            vertexBuffer = vb;
        } catch (Throwable t) {
            buildFailed = true;
        }
    }

    // 回退路径：通过 MultiBufferSource 逐顶点输出

    private void renderLive(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        // Transforms positions by the pose matrix and normals by its normal matrix for each
        // vertex, and applies packedLight directly.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f mat = pose.m_252922_();
        Matrix3f nrmMat = pose.m_252943_();

        RenderType rt = RenderType.m_110458_(TEXTURE_LOCATION);
        VertexConsumer vc = bufferSource.m_6299_(rt);

        for (int q = 0; q < quadCount; q++) {
            int pi = q * 9;
            int ti = q * 6;
            for (int k = 0; k < 4; k++) {
                int src = (k < 2) ? k : 2;
                int p = pi + src * 3;
                int t = ti + src * 2;
                vc.m_252986_(mat, positions[p], positions[p + 1], positions[p + 2])
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(uvs[t], uvs[t + 1])
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(packedLight)
                        .m_252939_(nrmMat, normals[p], normals[p + 1], normals[p + 2])
                        .m_5752_();
            }
        }
    }
}
