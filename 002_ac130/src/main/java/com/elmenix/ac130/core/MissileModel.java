/*
 * Loads a single-part missile mesh from an .acm resource and draws it with one fixed texture.
 * getInstance decodes the resource through MeshDecoder, keeps only the first submesh, and caches
 * the instance or a failure flag until reset. render uploads the mesh to a static VertexBuffer on
 * first use and draws it with a shader colour: green when the buffer source is a
 * ThermalBufferSource, otherwise a brightness from the packed light. If building or drawing fails,
 * it falls back for good to renderImmediate, which writes vertices into the caller's buffer. flush
 * ends that buffer's batch.
 */
package com.elmenix.ac130.core;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;

/**
 * 导弹 3D 模型渲染（.acm 单部件）。
 *
 * 优先以顶点缓冲绘制，不可用时回退 immediate 模式。
 * 文件缺失/解析失败时返回 null，调用方走占位渲染。
 */
public final class MissileModel {

    /**
     * Unlike the aircraft model, no SCALE is applied, so positions are used as decoded.
     */
    private static final ResourceLocation MODEL_LOCATION =
            ResourceLocation.fromNamespaceAndPath("ac130", "models/missile.acm");
    private static final ResourceLocation TEXTURE_LOCATION =
            ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/missile.png");

    /**
     * Nine floats per face, three per vertex; uvs hold six per face and normals nine, at matching
     * indices.
     */
    private final float[] positions; // quadCount*9
    private final float[] uvs;       // quadCount*6
    private final float[] normals;   // quadCount*9
    private final int quadCount;

    /**
     * Arrays come straight from the first decoded submesh.
     */
    private MissileModel(float[] positions, float[] uvs, float[] normals, int quadCount) {
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.quadCount = quadCount;
    }

    public int getQuadCount() {
        return quadCount;
    }

    // ---- 单例与资源 ----

    private static MissileModel instance;
    /**
     * Set when loading yields null or throws, so getInstance stops retrying and keeps returning
     * null until reset.
     */
    private static boolean loadFailed;

    /** 取单例（懒加载；文件缺失/解析失败时返回 null，调用方走占位渲染）。 */
    public static MissileModel getInstance() {
        // The exception is dropped without logging; the only trace is the null return.
        if (instance == null && !loadFailed) {
            try {
                instance = loadModel();
            } catch (Exception e) {
                instance = null;
            }
            if (instance == null) {
                loadFailed = true;
            }
        }
        return instance;
    }

    /** 清除缓存与失败标记，下次调用 getInstance 时重新加载。 */
    public static void reset() {
        // Closes the GPU buffer before the reference is dropped, since a fresh instance builds its
        // own.
        if (instance != null && instance.vertexBuffer != null) {
            instance.vertexBuffer.close();
        }
        instance = null;
        loadFailed = false;
    }

    private static MissileModel loadModel() throws Exception {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                .getResource(MODEL_LOCATION);
        if (resource.isEmpty()) {
            return null;
        }
        MeshDecoder.MeshData2 data;
        try (InputStream in = resource.get().open()) {
            data = MeshDecoder.decode(in);
        }
        if (data.submeshes.isEmpty()) {
            return null;
        }
        // Any further submeshes are ignored.
        MeshDecoder.Submesh mesh = data.submeshes.get(0);
        return new MissileModel(mesh.positions, mesh.uvs, mesh.normals, mesh.triangleCount);
    }

    /** 结束导弹贴图所用渲染类型的批次。 */
    public static void flush(MultiBufferSource.BufferSource source) {
        // Submits vertices queued under the missile's render type, which is where renderImmediate
        // writes.
        source.endBatch(RenderType.entityCutoutNoCull(TEXTURE_LOCATION));
    }

    // ---- 渲染 ----

    /** 由打包光照算出 0.22~1.0 的亮度乘数（天空光随昼夜变暗）。 */
    private static float getLightLevel(int packedLight) {
        // Sky light is read from bits 20-23 and block light from bits 4-7 of the packed value.
        int skyRaw = (packedLight >> 20) & 15;
        int blockRaw = (packedLight >> 4) & 15;
        float skyLight = 1.0f;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Sky darkness is scaled so that a darken of 0 leaves skyLight at 1 and a darken of 11
            // takes it to 0.
            skyLight = 1.0f - (float) level.getSkyDarken() / 11.0f;
        }
        // Keeps a 0.15 floor on sky light: full sky exposure at skyLight 0 still gives 0.15.
        float skyLevel = (skyRaw / 15.0f) * (0.15f + skyLight * 0.85f);
        float blockContrib = blockRaw / 15.0f;
        float finalLevel = Math.max(skyLevel, blockContrib);
        // Maps the stronger light onto 0.22 plus 0.78 times the level. Full daylight gives 1.0;
        // full sky at darken 11 with no block light gives 0.22 + 0.78 × 0.15 ≈ 0.337.
        return 0.22f + 0.78f * finalLevel;
    }

    /** 设置着色器颜色：热成像时纯绿，否则按光照亮度。 */
    private static void setTint(boolean isThermal, int packedLight) {
        // The colour is a shader uniform, so it affects only the vertex-buffer draw in render; the
        // immediate path writes white vertices with packedLight instead.
        if (isThermal) {
            RenderSystem.setShaderColor(0.0f, 1.0f, 0.0f, 1.0f);
        } else {
            float b = getLightLevel(packedLight);
            RenderSystem.setShaderColor(b, b, b, 1.0f);
        }
    }

    /** 主渲染入口：优先走顶点缓冲快速管线，不可用时回退 immediate 模式。 */
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Thermal mode depends only on the runtime type of the buffer source passed in.
        boolean isThermal = buffer instanceof ThermalBufferSource;
        // After a failure, every call goes straight to the immediate path.
        if (!this.failed) {
            if (this.vertexBuffer == null) {
                buildVertexBuffer();
            }
            // Stays null when buildVertexBuffer failed, which has also set failed.
            if (this.vertexBuffer != null) {
                try {
                    RenderType type = RenderType.entityCutoutNoCull(TEXTURE_LOCATION);
                    type.setupRenderState();
                    setTint(isThermal, packedLight);
                    Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
                    this.vertexBuffer.bind();
                    this.vertexBuffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
                    VertexBuffer.unbind();
                    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                    type.clearRenderState();
                    // Returns early so a successful buffer draw is not followed by the immediate
                    // path.
                    return;
                } catch (Throwable throwable) {
                    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                    RenderType.entityCutoutNoCull(TEXTURE_LOCATION).clearRenderState();
                    // Resets the colour and render state the failed draw may have left, then falls
                    // through so this frame is still drawn immediately.
                    this.failed = true;
                }
            }
        }
        // The immediate path draws untinted, so thermal green and the brightness curve apply only
        // to the buffer path.
        renderImmediate(poseStack, buffer, packedLight);
    }

    // ---- 顶点缓冲快速管线 ----

    private VertexBuffer vertexBuffer;
    /**
     * One flag covers both upload and draw failures, and only reset clears it, by dropping the
     * instance.
     */
    private boolean failed;

    /**
     * Builds a QUADS buffer in which each stored triangle becomes a quad whose fourth vertex
     * repeats the third.
     */
    private void buildVertexBuffer() {
        try {
            BufferBuilder builder = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            // Face n reads positions from n*9 and uvs from n*6, e.g. face 1 reads from 9 and 6.
            for (int quad = 0; quad < quadCount; quad++) {
                int p = quad * 9;
                int t = quad * 6;
                for (int v = 0; v < 4; v++) {
                    // For face 1 with v=3: vi=2, pi=15 and ti=10, the same data as v=2.
                    int vi = Math.min(v, 2); // 第四个顶点复制第三个三角形顶点进行四边形扩展
                    int pi = p + vi * 3;
                    int ti = t + vi * 2;
                    builder.addVertex(positions[pi], positions[pi + 1], positions[pi + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(uvs[ti], uvs[ti + 1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0x00F000F0)
                            .setNormal(normals[pi], normals[pi + 1], normals[pi + 2]);
                }
            }
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            VertexBuffer.unbind();
            // Only closes an earlier buffer after the new one has uploaded successfully.
            if (this.vertexBuffer != null) {
                this.vertexBuffer.close();
            }
            this.vertexBuffer = buffer;
        } catch (Throwable throwable) {
            // On failure vertexBuffer stays as it was, null on the first build, so render uses the
            // immediate path.
            this.failed = true;
        }
    }

    /** immediate 回退路径：每帧逐四边形写入 buffer。 */
    private void renderImmediate(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The pose supplies both the position matrix and the normal transform.
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        PoseStack.Pose normalPose = pose;

        // Vertices go into the caller's batched buffer and are drawn when that batch ends, for
        // example through flush.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE_LOCATION));
        for (int quad = 0; quad < quadCount; quad++) {
            int p = quad * 9;
            int t = quad * 6;
            for (int v = 0; v < 4; v++) {
                int vi = Math.min(v, 2);
                int pi = p + vi * 3;
                int ti = t + vi * 2;
                // Applies the same triangle-to-quad expansion, transforms positions by the pose,
                // and uses the caller's packedLight.
                consumer.addVertex(matrix, positions[pi], positions[pi + 1], positions[pi + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(uvs[ti], uvs[ti + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(normalPose, normals[pi], normals[pi + 1], normals[pi + 2]);
            }
        }
    }
}
