// Stand-in for net.minecraft.client.model.geom.ModelPart (Minecraft 1.21.1): a baked part tree; render() emits 6 quads (24 vertices) per cube.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    /**
     * A process-wide count that render adds to and resetCounts clears; Minecraft's ModelPart has
     * no such counter.
     */
    private static long cubesRendered;
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void loadPose(PartPose pose) {
        x = pose.x; y = pose.y; z = pose.z;
        xRot = pose.xRot; yRot = pose.yRot; zRot = pose.zRot;
        xScale = yScale = zScale = 1.0F;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        render(poseStack, consumer, packedLight, packedOverlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, packedLight, packedOverlay, color);
            cubesRendered += cubes.size();
        }
        for (ModelPart child : children.values()) child.render(poseStack, consumer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    /** Host: cubes rendered since the last reset. */
    public static long cubesRendered() { return cubesRendered; }

    public static void resetCounts() { cubesRendered = 0; }

    /** A box with box-mapped UVs; six faces of four vertices. */
    public static class Cube {
        // Per face (down, up, north, south, west, east): normal, then the 4 corners as bits (1 = max x, 2 = max y, 4 = max z).
        private static final int[][] FACES = {
                {0, -1, 0, 4, 0, 1, 5}, {0, 1, 0, 2, 6, 7, 3}, {0, 0, -1, 3, 1, 0, 2},
                {0, 0, 1, 6, 4, 5, 7}, {-1, 0, 0, 2, 0, 4, 6}, {1, 0, 0, 7, 5, 1, 3}};
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float[][] uv = new float[6][4];

        /**
         * Takes no inflation, mirror flag or face filter, unlike Minecraft's Cube, so every box is
         * baked unmirrored, ungrown and with all six faces.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float texWidth, float texHeight) {
            minX = x; minY = y; minZ = z;
            maxX = x + width; maxY = y + height; maxZ = z + depth;
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + depth, u4 = u3 + width, v0 = texV, v1 = texV + depth, v2 = v1 + height;
            float[][] rects = {{u1, v0, u2, v1}, {u2, v1, u2 + width, v0}, {u1, v1, u2, v2}, {u3, v1, u4, v2}, {u0, v1, u1, v2}, {u2, v1, u3, v2}};
            for (int f = 0; f < 6; f++)
                uv[f] = new float[] {rects[f][0] / texWidth, rects[f][1] / texHeight, rects[f][2] / texWidth, rects[f][3] / texHeight};
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f normal = new Vector3f();
            Vector3f position = new Vector3f();
            for (int f = 0; f < 6; f++) {
                int[] face = FACES[f];
                pose.transformNormal(face[0], face[1], face[2], normal);
                for (int i = 0; i < 4; i++) {
                    int corner = face[3 + i];
                    matrix.transformPosition(((corner & 1) != 0 ? maxX : minX) / 16.0F, ((corner & 2) != 0 ? maxY : minY) / 16.0F,
                            ((corner & 4) != 0 ? maxZ : minZ) / 16.0F, position);
                    float u = i < 2 ? uv[f][0] : uv[f][2], v = i == 0 || i == 3 ? uv[f][1] : uv[f][3];
                    consumer.addVertex(position.x(), position.y(), position.z(), color, u, v, packedOverlay, packedLight,
                            normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
