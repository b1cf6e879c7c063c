/*
 * Wraps another vertex consumer, forwarding positions, texture coordinates, normals and vertex
 * ends unchanged while replacing every color with a fixed one: red 0, green equal to the scaled
 * alpha, blue 0 and alpha fully opaque. Light is forced to the constant 15728880 on the paths that
 * pass light, whatever the caller supplies.
 */
package com.elmenix.ac130.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class ScaledAlphaVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final int alphaInt;
    private final float alphaFloat;

    /**
     * The alpha is scaled to 0–255 and clamped through ColorMath, and the float form is derived
     * from the clamped int, so the int and float paths carry the same value; for example, 0.5
     * gives 127, and the float becomes 127/255 ≈ 0.498.
     */
    public ScaledAlphaVertexConsumer(VertexConsumer delegate, float alpha) {
        this.delegate = delegate;
        int ai = (int) (alpha * 255f);
        this.alphaInt = ColorMath.clampChannel(ai);
        this.alphaFloat = alphaInt / 255f;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        delegate.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        delegate.m_6122_(0, alphaInt, 0, 255);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
    }

    /**
     * Ignores both arguments and always passes 15728880 on to the delegate.
     */
    public VertexConsumer m_7120_(int u, int v) {
        delegate.m_85969_(15728880);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        delegate.m_5752_();
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        delegate.m_7404_(0, alphaInt, 0, 255);
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }

    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        delegate.m_5954_(x, y, z, 0f, alphaFloat, 0f, 1f, u, v, overlay, 15728880, nx, ny, nz);
    }
}
