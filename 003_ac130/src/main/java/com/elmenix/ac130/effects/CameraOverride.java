/*
 * Keeps one global camera override in static state: activate stores the combined
 * projection-times-model-view matrix and the camera position, while deactivate clears only the
 * flag, so stale values stay readable afterwards.
 */
package com.elmenix.ac130.effects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 相机覆盖状态：保存合成后的视角矩阵与相机世界位置，供其他渲染代码读取。
 */
public final class CameraOverride {
    /**
     * One instance is reused by every activate call and returned as is by getViewMatrix, so any
     * caller that mutates it changes what every reader sees.
     */
    private static final Matrix4f viewMatrix = new Matrix4f();
    private static Vec3 cameraPosition = Vec3.f_82478_;
    private static boolean active;

    private CameraOverride() {
    }

    /**
     * 激活覆盖：记录投影矩阵 × 模型视图矩阵 与相机世界位置。
     */
    public static void activate(Matrix4f projMatrix, Matrix4f modelViewMatrix, Vec3 cameraPos) {
        viewMatrix.set(projMatrix).mul(modelViewMatrix);
        cameraPosition = cameraPos;
        active = true;
    }

    /**
     * 关闭覆盖。
     */
    public static void deactivate() {
        active = false;
    }

    /**
     * 是否处于覆盖状态。
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * 覆盖用的视角矩阵。
     */
    public static Matrix4f getViewMatrix() {
        return viewMatrix;
    }

    /**
     * 相机世界位置。
     */
    public static Vec3 getCameraPosition() {
        return cameraPosition;
    }
}
