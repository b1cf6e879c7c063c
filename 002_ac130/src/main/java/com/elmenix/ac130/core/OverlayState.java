/*
 * Holds a static overlay scale, default 1.0, and an overlay texture location that stays null until
 * setTexture is called.
 */
package com.elmenix.ac130.core;

import net.minecraft.resources.ResourceLocation;

public class OverlayState {
    private static float scale = 1.0f;
    private static ResourceLocation texture = null;

    public static void setScale(float s) {
        scale = s;
    }

    public static float getScale() {
        return scale;
    }

    public static void setTexture(ResourceLocation tex) {
        texture = tex;
    }

    public static ResourceLocation getTexture() {
        return texture;
    }
}
