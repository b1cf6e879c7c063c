/*
 * Holds the view-projection matrix and camera position captured by begin for the current frame,
 * plus a flag that end clears. getViewProjection returns the single shared matrix, so any change
 * to it is seen by every caller until the next begin.
 */
package com.elmenix.ac130.core;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class RenderContext {

    private static final Matrix4f viewProjection = new Matrix4f();
    private static Vec3 cameraPosition = Vec3.ZERO;
    private static boolean active;

    private RenderContext() {
    }

    public static void begin(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, Vec3 camPos) {
        // JOML mul multiplies on the right, so the stored result is projection times model-view,
        // in that order.
        viewProjection.set(projectionMatrix).mul(modelViewMatrix);
        cameraPosition = camPos;
        active = true;
    }

    public static void end() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static Matrix4f getViewProjection() {
        return viewProjection;
    }

    public static Vec3 getCameraPosition() {
        return cameraPosition;
    }
}
