/*
 * Loads the multi-texture aircraft model from a .acm resource once, scales it, and draws it every
 * frame. It draws either from per-part GPU vertex buffers or, when any part can't be built or
 * drawn, by streaming every vertex through a MultiBufferSource. get() owns the lazily created
 * shared instance, and reset() releases its buffers. render() sets texture wrapping once per
 * instance, then tries the buffer path before the immediate one. Each part stores triangles as
 * flat arrays, and both paths expand each triangle into a quad whose fourth vertex repeats the
 * third.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 外部武装直升机模型（body、wing、decals、cannon、glass 等按纹理划分的零件）。
 * 从 elmenix.acm 加载；渲染时优先使用预先构建的顶点缓冲（VBO），
 * 失败时回退到通过 MultiBufferSource 的立即模式绘制。
 *
 * <p>若 elmenix.acm 缺失或解析失败，{@link #get()} 返回 null。</p>
 */
public final class ElmenixModel2 {
    /** .acm 模型资源的位置。 */
    private static final ResourceLocation MODEL_LOCATION =
            new ResourceLocation("ac130", "models/elmenix.acm");

    /** 加载时应用到顶点位置和边界的缩放比例。 */
    public static final float MODEL_SCALE = ModelScale.getFactor();

    /** 设置为 false 可关闭外部模型渲染。 */
    private static final boolean EXTERNAL_ENABLED = true;

    /** 构建 ac130 实体纹理的资源位置。 */
    private static ResourceLocation buildTextureLocation(String path) {
        // Maps a path such as "elmenix/body" to ac130:textures/entity/elmenix/body.png.
        return new ResourceLocation("ac130", "textures/entity/" + path + ".png");
    }

    // 按网格的纹理索引排列：body=0, wing=1, decals=2, cannon=3, glass=4
    private static final ResourceLocation[] TEXTURE_LOCATIONS = new ResourceLocation[]{
            buildTextureLocation("elmenix/body"),
            buildTextureLocation("elmenix/wing"),
            buildTextureLocation("elmenix/decals"),
            buildTextureLocation("elmenix/cannon"),
            buildTextureLocation("elmenix/glass"),
    };
    // 纹理索引越界时使用的纹理
    private static final ResourceLocation DEFAULT_TEXTURE = TEXTURE_LOCATIONS[0];

    /**
     * One entry per mesh, in the order the reader returned them, each with its own texture; every
     * render walks this list in that order.
     */
    private final List<ModelPart2> parts;
    /**
     * Scaled bounds from the file's bounds array: min1/max1 come from file entries 1 and 4,
     * min2/max2 from entries 2 and 5 (see load).
     */
    private final float boundsMin1;
    private final float boundsMax1;
    private final float boundsMin2;
    private final float boundsMax2;
    /** 首次渲染时纹理参数设置完成后置真。 */
    private boolean texturesUploaded;

    /**
     * 使用单一纹理的模型零件：惰性构建的顶点缓冲，
     * 或立即模式回退所用的原始数据。
     */
    static final class ModelPart2 {
        final ResourceLocation texture;
        final float[] positions; // quadCount*9
        final float[] uvs;       // quadCount*6
        final float[] normals;   // quadCount*9
        /**
         * Counts triangles, not four-corner quads: each unit uses 9 position, 6 UV and 9 normal
         * floats, and both draw paths turn it into one quad by repeating its third vertex.
         */
        final int quadCount;
        /** 惰性构建的顶点缓冲。 */
        com.mojang.blaze3d.vertex.VertexBuffer vertexBuffer;
        /** 构建或绘制失败的零件不再重试。 */
        boolean buildFailed;

        /**
         * Keeps the given arrays as they are, so the scaling done in load is what gets drawn.
         */
        ModelPart2(ResourceLocation texture, float[] positions, float[] uvs, float[] normals, int qc) {
            this.texture = texture; this.positions = positions; this.uvs = uvs; this.normals = normals; this.quadCount = qc;
        }
    }

    public float getBoundsMax2() { return boundsMax2; }

    public float getBoundsMin2() { return boundsMin2; }

    public float getSpan() { return boundsMax2 - boundsMin2; }

    /**
     * Pads by 11% of the second-axis span; for boundsMin2 = -5 and boundsMax2 = 5 the padding is
     * 0.11 * 10 = 1.1.
     */
    public float getPadding() { return 0.11f * (boundsMax2 - boundsMin2); }

    public float getBoundsMax1() { return boundsMax1; }

    public float getBoundsMin1() { return boundsMin1; }

    /**
     * Expects the reordered array built by load and reads only its entries 2 to 5.
     */
    private ElmenixModel2(List<ModelPart2> parts, float[] bounds) {
        this.parts = parts;
        this.boundsMin1 = bounds[2];
        this.boundsMax1 = bounds[3];
        this.boundsMin2 = bounds[4];
        this.boundsMax2 = bounds[5];
    }

    /**
     * Sums triangle counts over all parts; this is the number logged as triangles after a
     * successful load.
     */
    public int getTotalQuadCount() {
        int n = 0;
        for (ModelPart2 part : parts) n += part.quadCount;
        return n;
    }

    /** 单例 —— 只尝试加载一次，直到 reset()。 */
    private static ElmenixModel2 instance;
    private static boolean loadAttempted;

    /**
     * Returns the cached model, which is null after a failed attempt; exceptions from load are
     * logged as a warning, not rethrown.
     */
    public static ElmenixModel2 get() {
        if (!loadAttempted) {
            // Set before load() runs, so a missing file, an empty model or a thrown exception all
            // leave instance null with no retry until reset().
            loadAttempted = true;
            try {
                instance = load();
                if (instance != null) {
                    AC130Mod.LOGGER.info("[ac130] 已加载外部机模，三角形 {} 个", instance.getTotalQuadCount());
                }
            } catch (Exception e) {
                AC130Mod.LOGGER.warn("[ac130] 外部机模加载失败，回退到内置模型", e);
                instance = null;
            }
        }
        return instance;
    }

    /** 清除缓存，使下次 get() 重新加载模型。 */
    public static void reset() {
        // Closes each part's buffer before dropping the instance; the next get() creates a new
        // instance that builds its own buffers.
        if (instance != null) {
            for (ModelPart2 part : instance.parts) {
                if (part.vertexBuffer != null) {
                    part.vertexBuffer.close();
                    part.vertexBuffer = null;
                }
            }
        }
        loadAttempted = false;
        instance = null;
    }

    private static ElmenixModel2 load() throws Exception {
        // Looks up the model resource; an empty Optional means the file is absent, so get() yields
        // null without logging anything.
        var rm = Minecraft.m_91087_().m_91098_();
        var opt = rm.m_213713_(MODEL_LOCATION);
        if (opt.isEmpty()) return null;
        AcmReader.AcmModel model;
        // The stream is closed even if AcmReader.read throws; that exception propagates up to
        // get().
        try (InputStream in = opt.get().m_215507_()) {
            model = AcmReader.read(in);
        }
        // A model with no meshes is treated like a missing file.
        if (model.meshes.isEmpty()) return null;

        final float S = MODEL_SCALE;
        List<ModelPart2> parts = new ArrayList<>(model.meshes.size());
        for (AcmReader.AcmMesh m : model.meshes) {
            float[] pos = m.positions;
            // Scales the mesh's own position array in place; normals and UVs are left unscaled.
            if (S != 1.0f) {
                for (int i = 0, n = pos.length; i < n; i++) pos[i] *= S;
            }
            // Indices outside 0 to 4, including negative ones, fall back to the body texture.
            ResourceLocation tex = (m.textureIndex >= 0 && m.textureIndex < TEXTURE_LOCATIONS.length)
                    ? TEXTURE_LOCATIONS[m.textureIndex]
                    : DEFAULT_TEXTURE;
            parts.add(new ModelPart2(tex, pos, m.uvs, m.normals, m.quadCount));
        }
        // 缩放文件中的边界并重新排列为构造函数所需的顺序
        float[] b = model.bounds;
        // Stores each min before its max: with S = 2, b[1] = -1 and b[4] = 3 become boundsMin1 =
        // -2 and boundsMax1 = 6; b[2] and b[5] likewise become boundsMin2 and boundsMax2.
        float[] bounds = {b[0] * S, b[3] * S, b[1] * S, b[4] * S, b[2] * S, b[5] * S};
        return new ElmenixModel2(parts, bounds);
    }

    /** 绑定纹理并设置重复平铺；出错时忽略。 */
    private static void uploadTexture(ResourceLocation loc) {
        try {
            // Binds the texture first so the following parameter calls apply to it; any failure
            // skips the rest silently, and rendering continues with the texture's existing
            // wrapping.
            Minecraft.m_91087_().m_91097_().m_118506_(loc).m_117966_();
            // S/T 两个方向均为 GL_REPEAT
            GlStateManager._texParameter(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
                    org.lwjgl.opengl.GL11.GL_REPEAT);
            GlStateManager._texParameter(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
                    org.lwjgl.opengl.GL11.GL_REPEAT);
        } catch (Exception ignored) {}
    }

    /**
     * 渲染模型：优先通过顶点缓冲绘制，
     * 失败时回退到立即模式。
     */
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (!EXTERNAL_ENABLED) return;

        // 首次渲染时为每个零件的纹理设置参数
        if (!texturesUploaded) {
            // Runs once per instance; the flag is set even when uploads failed, because
            // uploadTexture swallows its errors.
            for (ModelPart2 part : parts) uploadTexture(part.texture);
            texturesUploaded = true;
        }

        // 首选路径：顶点缓冲
        if (tryRenderBuffers(poseStack)) {
            return;
        }

        // 回退：立即模式
        renderImmediate(poseStack, bufferSource, packedLight);
    }

    /**
     * 通过每个零件的 `VertexBuffer` 渲染所有零件，首次使用时构建缓冲。
     * 至少绘制了一个零件时返回 `true`。
     */
    private boolean tryRenderBuffers(PoseStack poseStack) {
        // 将 RenderSystem 的模型视图矩阵与姿态堆栈矩阵相乘
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(poseStack.m_85850_().m_252922_());
        // The buffers hold untransformed model-space vertices, so the combined model-view above
        // places them where the immediate path puts its pose-transformed vertices.
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        // 首次构建所有零件（任一失败 → 完全回退）
        for (ModelPart2 part : parts) {
            // One failed part disables the buffer path for the whole model on every later frame,
            // because this check runs before anything is drawn.
            if (part.buildFailed) return false;
            if (part.vertexBuffer == null) {
                if (!buildBuffer(part)) return false;
            }
        }

        // Stays false only when there are no parts, in which case render falls through to the
        // immediate path.
        boolean drewAny = false;
        for (ModelPart2 part : parts) {
            try {
                // Each part is drawn between its render type's setup and clear calls, using the
                // shader RenderSystem holds after that setup.
                RenderType rt = RenderType.m_110458_(part.texture);
                rt.m_110185_();
                part.vertexBuffer.m_85921_();
                part.vertexBuffer.m_253207_(modelView, projection, RenderSystem.getShader());
                VertexBuffer.m_85931_();
                // 恢复着色器颜色
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                rt.m_110188_();
                drewAny = true;
            } catch (Throwable t) {
                // Restores the shader colour and clears the render type so the failure leaves no
                // state behind, then marks the part so later frames go straight to immediate mode.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderType.m_110458_(part.texture).m_110188_();
                part.buildFailed = true; // 不再重试
                return false;          // 整体回退到立即模式
            }
        }
        return drewAny;
    }

    /**
     * 为零件构建白色、全光照的顶点缓冲。
     */
    private boolean buildBuffer(ModelPart2 part) {
        // Builds the whole part into one static buffer using the shared tessellator's builder; any
        // Throwable marks the part failed and returns false.
        try {
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder bb = tess.m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            for (int q = 0; q < part.quadCount; q++) {
                int pi = q * 9;
                int ti = q * 6;
                for (int k = 0; k < 4; k++) {
                    // 每个三角形输出为退化四边形：第四个顶点重复第三个顶点
                    int src = (k < 2) ? k : 2;
                    // For triangle q = 2, pi = 18 and ti = 12, so k = 0..3 reads positions at 18,
                    // 21, 24, 24 and UVs at 12, 14, 16, 16.
                    int p = pi + src * 3;
                    int t = ti + src * 2;
                    // Colour is fixed white and light fixed at FULL_BRIGHT_LIGHT, so this path
                    // ignores packedLight; normals are stored untransformed.
                    bb.m_5483_(part.positions[p], part.positions[p + 1], part.positions[p + 2])
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(part.uvs[t], part.uvs[t + 1])
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(FULL_BRIGHT_LIGHT)
                            .m_5601_(part.normals[p], part.normals[p + 1], part.normals[p + 2])
                            .m_5752_();
                }
            }
            com.mojang.blaze3d.vertex.VertexBuffer vb =
                    new com.mojang.blaze3d.vertex.VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage.STATIC);
            vb.m_85921_();
            vb.m_231221_(bb.m_231175_());
            com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
            // Closes a buffer left from an earlier build before replacing it.
            if (part.vertexBuffer != null) {
                part.vertexBuffer.close();
            }
            part.vertexBuffer = vb;
            return true;
        } catch (Throwable t) {
            part.buildFailed = true;
            return false;
        }
    }

    /** 顶点缓冲使用的光照值。 */
    private static final int FULL_BRIGHT_LIGHT =
            LightTexture.m_109885_(15, 15);

    /** 立即模式回退：通过 MultiBufferSource 逐顶点输出。 */
    private void renderImmediate(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Unlike the buffer path, each vertex here is transformed by the pose and normal matrices
        // and takes the caller's packedLight; vertices only queue in the buffer source, which
        // decides when they are drawn.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f mat = pose.m_252922_();
        Matrix3f nrmMat = pose.m_252943_();

        // Asks the buffer source for one consumer per part, since each part has its own texture
        // and therefore its own render type.
        for (ModelPart2 part : parts) {
            RenderType rt = RenderType.m_110458_(part.texture);
            VertexConsumer vc = bufferSource.m_6299_(rt);
            for (int q = 0; q < part.quadCount; q++) {
                int pi = q * 9;
                int ti = q * 6;
                for (int k = 0; k < 4; k++) {
                    int src = (k < 2) ? k : 2;
                    int p = pi + src * 3;
                    int t = ti + src * 2;
                    vc.m_252986_(mat, part.positions[p], part.positions[p + 1], part.positions[p + 2])
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(part.uvs[t], part.uvs[t + 1])
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(packedLight)
                            .m_252939_(nrmMat, part.normals[p], part.normals[p + 1], part.normals[p + 2])
                            .m_5752_();
                }
            }
        }
    }
}
