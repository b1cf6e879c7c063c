// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft 1.21.1): GL state calls are no-ops; matrices, shader and colour are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static ShaderInstance shader;

    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }

    /** Host: the projection of the frame being drawn. */
    public static void setProjectionMatrix(Matrix4f matrix) { projectionMatrix = new Matrix4f(matrix); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    /**
     * The colour is dropped here, whereas the game keeps it for getShaderColor.
     */
    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean flag) {}

    public static void depthFunc(int func) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}

    public static void activeTexture(int texture) {}
}
