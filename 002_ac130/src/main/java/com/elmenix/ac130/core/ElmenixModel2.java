/*
 * Loads a multi-part aircraft mesh from an .acm resource once, scales its positions and bounds by
 * SCALE, and draws it with one texture per part. getInstance decodes through MeshDecoder into
 * ModelPart2 objects and caches the result (or null) until reset, which also closes the GPU
 * buffers. render sets each texture's wrap mode on its first call, then tries drawVertexBuffers,
 * which uploads every part to a static VertexBuffer on first use. If any part fails to upload or
 * draw, the same frame and every later one go through renderImmediate, which writes each vertex
 * into the caller's MultiBufferSource. The getters expose the scaled Y/Z bounds and the summed
 * face count.
 */
package com.elmenix.ac130.core;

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
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;

/**
 * 武装飞艇外部机模（.acm 版）。
 *
 * 多部件机模，每个部件一张贴图；优先以顶点缓冲绘制，不可用时回退 immediate 模式。
 * 另提供一组只读的几何查询方法（深度、Y/Z 边界、三角形总数）。
 *
 * 模型文件：ac130:models/elmenix.acm
 * 贴图文件：ac130:textures/entity/elmenix/ — body / wing / decals / cannon / glass
 */
public final class ElmenixModel2 {

    /**
     * Read from the resource manager in loadModel; if it is absent, getInstance yields null rather
     * than throwing.
     */
    private static final ResourceLocation MODEL_LOCATION =
            ResourceLocation.fromNamespaceAndPath("ac130", "models/elmenix.acm");

    /** 机模顶点位置与边界盒的缩放系数。 */
    public static final float SCALE = FlareConfig.strength();

    private static final boolean ENABLED = true;

    /**
     * Indexed by each submesh's material number; loadModel sends any index outside 0..4, negative
     * ones included, to DEFAULT_TEXTURE.
     */
    private static final ResourceLocation[] TEXTURES = {
            textureLocation("elmenix/body"),    // material 0 — 机身
            textureLocation("elmenix/wing"),    // material 1 — 主翼
            textureLocation("elmenix/decals"),  // material 2 — 标志贴花
            textureLocation("elmenix/cannon"),  // material 3 — 炮
            textureLocation("elmenix/glass"),   // material 4 — 玻璃
    };

    private static final ResourceLocation DEFAULT_TEXTURE = TEXTURES[0];

    private static ResourceLocation textureLocation(String name) {
        return ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/" + name + ".png");
    }

    /** 完整模型的一个渲染部件（单贴图 + 扁平顶点数据）。 */
    static final class ModelPart2 {
        final ResourceLocation texture;
        /**
         * Nine floats per face: three vertices of x, y, z, with SCALE already applied by
         * loadModel.
         */
        final float[] positions; // quadCount*9  (x,y,z per vertex)
        /**
         * Six floats per face, two per vertex, at the same face and vertex index as the positions.
         */
        final float[] uvs;       // quadCount*6  (u,v per vertex)
        final float[] normals;   // quadCount*9  (nx,ny,nz per vertex)
        final int quadCount;
        /**
         * Null until uploadPart succeeds; reset and a repeat upload close it before dropping it.
         */
        VertexBuffer vertexBuffer;
        /**
         * Once set, drawVertexBuffers returns false at once, so the whole model is drawn through
         * the immediate path from then on.
         */
        boolean failed;

        ModelPart2(ResourceLocation texture, float[] positions, float[] uvs, float[] normals, int quadCount) {
            this.texture = texture;
            this.positions = positions;
            this.uvs = uvs;
            this.normals = normals;
            this.quadCount = quadCount;
        }
    }

    private final List<ModelPart2> parts;
    /**
     * Already multiplied by SCALE, so these getters return scaled units.
     */
    private final float minY, maxY, minZ, maxZ;
    /**
     * Per instance, so a model rebuilt after reset sets the wrap mode on its textures again.
     */
    private boolean texturesBound;

    /**
     * Takes the six-value array built by loadModel and reads only indices 2 to 5 as the Y and Z
     * ranges; indices 0 and 1 are not stored.
     */
    private ElmenixModel2(List<ModelPart2> parts, float[] bounds) {
        this.parts = parts;
        this.minY = bounds[2];
        this.maxY = bounds[3];
        this.minZ = bounds[4];
        this.maxZ = bounds[5];
    }

    /** Z 轴深度。 */
    public float getDepth() {
        // Span of the scaled Z bounds; for example minZ -10 and maxZ 10 give 20.
        return this.maxZ - this.minZ;
    }

    /** 最小 Z 坐标。 */
    public float getMinZ() {
        return this.minZ;
    }

    public float getMaxZ() {
        return this.maxZ;
    }

    /** Z 轴深度的 11%。 */
    public float getDepthMargin() {
        // Eleven percent of the Z span, e.g. a depth of 20 gives 2.2.
        return (this.maxZ - this.minZ) * 0.11f;
    }

    /** Y 轴最大值。 */
    public float getMaxY() {
        return this.maxY;
    }

    /** Y 轴最小值。 */
    public float getMinY() {
        return this.minY;
    }

    /** 总三角形数（所有部件之和）。 */
    public int getQuadCount() {
        // Sums each part's quadCount, which loadModel fills from the submesh triangleCount, so the
        // result counts source triangles.
        int total = 0;
        for (ModelPart2 part : parts) {
            total += part.quadCount;
        }
        return total;
    }

    /**
     * Cached result of loadModel; it stays null when the file is missing, has no submeshes, or
     * throws.
     */
    private static ElmenixModel2 instance;
    /**
     * Set before the load attempt, so a failed or missing model is not retried on every call, only
     * after reset.
     */
    private static boolean loaded;

    /** 取外部机模单例（懒加载；文件缺失/解析失败时返回 null，走内置模型）。 */
    public static ElmenixModel2 getInstance() {
        if (!loaded) {
            loaded = true;
            try {
                instance = loadModel();
                if (instance != null) {
                    AC130Mod.LOGGER.info("[ac130] 已加载外部机模，三角形 {} 个", instance.getQuadCount());
                }
            } catch (Exception e) {
                AC130Mod.LOGGER.warn("[ac130] 外部机模加载失败，回退到内置模型", e);
                instance = null;
            }
        }
        return instance;
    }

    /** 清除缓存，下次调用 getInstance 时重新加载。 */
    public static void reset() {
        // GPU buffers belong to the cached instance, so they are closed here before the reference
        // is dropped.
        if (instance != null) {
            for (ModelPart2 part : instance.parts) {
                if (part.vertexBuffer != null) {
                    part.vertexBuffer.close();
                    part.vertexBuffer = null;
                }
            }
        }
        loaded = false;
        instance = null;
    }

    /**
     * Returns null for a missing resource or an empty submesh list. Decode errors propagate to
     * getInstance, which logs them and caches null.
     */
    private static ElmenixModel2 loadModel() throws Exception {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                .getResource(MODEL_LOCATION);
        if (resource.isEmpty()) {
            return null;
        }
        MeshDecoder.MeshData2 data;
        try (InputStream in = resource.get().open()) {
            data = MeshDecoder.decode(in);
        }
        // With no submeshes there would be no parts to draw, so this counts as "no external
        // model".
        if (data.submeshes.isEmpty()) {
            return null;
        }
        float scale = SCALE;
        List<ModelPart2> parts = new ArrayList<>(data.submeshes.size());
        for (MeshDecoder.Submesh submesh : data.submeshes) {
            // 位置烘焙缩放
            float[] positions = submesh.positions;
            // Scales the decoded arrays in place; a SCALE of exactly 1 skips the loop.
            if (scale != 1.0f) {
                for (int i = 0; i < positions.length; i++) {
                    positions[i] *= scale;
                }
            }
            // A material of 3 picks the cannon texture; 7 or -1 falls back to the body texture.
            ResourceLocation texture = (submesh.material >= 0 && submesh.material < TEXTURES.length)
                    ? TEXTURES[submesh.material]
                    : DEFAULT_TEXTURE;
            parts.add(new ModelPart2(texture, positions, submesh.uvs, submesh.normals,
                    submesh.triangleCount));
        }
        // The decoder's six values are regrouped into pairs. Indices 2-3 take bounds[1] and
        // bounds[4], and indices 4-5 take bounds[2] and bounds[5], each times scale. For example,
        // bounds[2]=-4 and bounds[5]=6 at scale 2 give minZ -8 and maxZ 12.
        float[] bounds = data.bounds;
        // 边界盒统一缩放
        float[] scaledBounds = {
                bounds[0] * scale, bounds[3] * scale,
                bounds[1] * scale, bounds[4] * scale,
                bounds[2] * scale, bounds[5] * scale
        };
        return new ElmenixModel2(parts, scaledBounds);
    }

    /** 绑定贴图并设为 GL_REPEAT 环绕，使 0-1 之外的 UV 平铺贴图。 */
    private static void bindTextures(ResourceLocation texture) {
        // Binds the texture and then sets the two wrap parameters on the bound texture, so the
        // bind must come first. Any exception is swallowed, so a texture that can't be fetched
        // keeps its default wrapping.
        try {
            Minecraft.getInstance().getTextureManager().getTexture(texture).bind();
            GlStateManager._texParameter(3553, 10242, 10497);
            GlStateManager._texParameter(3553, 10243, 10497);
        } catch (Exception e) {
            // 绑定失败时忽略
        }
    }

    /** 主渲染入口：优先走顶点缓冲快速管线，不可用时回退 immediate 模式。 */
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // 首次渲染时为各部件贴图设置环绕方式
        if (!this.texturesBound) {
            // Runs once per instance; texturesBound is set even if some binds failed, so they are
            // not retried.
            for (ModelPart2 part : parts) {
                bindTextures(part.texture);
            }
            this.texturesBound = true;
        }
        // The fallback also runs when a part failed earlier in this same call, so every part is
        // then submitted through the immediate path.
        if (!drawVertexBuffers(poseStack)) {
            renderImmediate(poseStack, buffer, packedLight);
        }
    }

    /**
     * Returns true only if every part was uploaded and drawn. The first loop uploads any missing
     * buffers before anything is drawn, so a failing upload leaves nothing drawn by this path.
     */
    private boolean drawVertexBuffers(PoseStack poseStack) {
        // The buffers hold untransformed model-space positions, so the pose is applied here by
        // folding it into the model-view matrix.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        boolean drawnAny = false;

        for (ModelPart2 part : parts) {
            if (part.failed) {
                return false;
            }
            if (part.vertexBuffer == null && !uploadPart(part)) {
                return false;
            }
        }

        // Each part sets up its own textured render type around the draw and clears it again,
        // resetting the shader colour in between.
        for (ModelPart2 part : parts) {
            try {
                RenderType type = RenderType.entityCutoutNoCull(part.texture);
                type.setupRenderState();
                part.vertexBuffer.bind();
                // Uses whichever shader the render type's setup installed.
                part.vertexBuffer.drawWithShader(modelView, projection, RenderSystem.getShader());
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                type.clearRenderState();
                drawnAny = true;
            } catch (Throwable throwable) {
                // Restores the shader colour and render state the failed draw may have left, then
                // marks the part failed so later frames skip this path.
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                RenderType.entityCutoutNoCull(part.texture).clearRenderState();
                part.failed = true;
                return false;
            }
        }
        // Stays false only when parts is empty.
        return drawnAny;
    }

    /**
     * Expands each stored triangle into a quad for QUADS mode. Lighting is baked in as
     * FULL_BRIGHT_LIGHT, so this path ignores the packedLight given to render.
     */
    private boolean uploadPart(ModelPart2 part) {
        try {
            BufferBuilder builder = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            // p and t are the face's offsets into the position/normal and uv arrays, e.g. face 2
            // gives p=18 and t=12.
            for (int quad = 0; quad < part.quadCount; quad++) {
                int p = quad * 9;
                int t = quad * 6;
                for (int v = 0; v < 4; v++) {
                    // v=3 maps to vi=2, so the fourth vertex repeats the third and each quad
                    // collapses onto its triangle. For face 2 that reads positions 24..26 and uvs
                    // 16..17.
                    int vi = Math.min(v, 2); // 第四个顶点复制第三个三角形顶点进行四边形扩展
                    int pi = p + vi * 3;
                    int ti = t + vi * 2;
                    builder.addVertex(part.positions[pi], part.positions[pi + 1], part.positions[pi + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(part.uvs[ti], part.uvs[ti + 1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(FULL_BRIGHT_LIGHT)
                            .setNormal(part.normals[pi], part.normals[pi + 1], part.normals[pi + 2]);
                }
            }
            // Built and uploaded before any old buffer is closed, so an exception leaves the
            // previous state untouched apart from the failed flag.
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            VertexBuffer.unbind();
            if (part.vertexBuffer != null) {
                part.vertexBuffer.close();
            }
            part.vertexBuffer = buffer;
            return true;
        } catch (Throwable throwable) {
            // Any throwable here, including out-of-range array reads, marks the part failed
            // instead of reaching the render loop.
            part.failed = true;
            return false;
        }
    }

    // 方块光 15、天空光 15 的打包光照值。
    private static final int FULL_BRIGHT_LIGHT = LightTexture.pack(15, 15);

    /** immediate 回退路径：按部件贴图逐段切换 buffer 绘制。 */
    private void renderImmediate(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The same pose supplies the position matrix and the normal transform.
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        PoseStack.Pose normalPose = pose;

        for (ModelPart2 part : parts) {
            // Fetches a consumer per part because each part's texture needs its own render type.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(part.texture));
            for (int quad = 0; quad < part.quadCount; quad++) {
                int p = quad * 9;
                int t = quad * 6;
                for (int v = 0; v < 4; v++) {
                    int vi = Math.min(v, 2);
                    int pi = p + vi * 3;
                    int ti = t + vi * 2;
                    // Same triangle-to-quad expansion as uploadPart, but positions go through the
                    // pose matrix and the caller's packedLight is used.
                    consumer.addVertex(matrix, part.positions[pi], part.positions[pi + 1], part.positions[pi + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(part.uvs[ti], part.uvs[ti + 1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(packedLight)
                            .setNormal(normalPose, part.normals[pi], part.normals[pi + 1], part.normals[pi + 2]);
                }
            }
        }
    }
}
