/*
 * Same color-replacing wrapper as ScaledAlphaVertexConsumer, but it takes an alpha already in
 * 0–255 and uses it without clamping. It writes green equal to that alpha, red and blue 0, full
 * opacity and the constant light 15728880. ChunkOverlayAppender builds one per block with a value
 * it has already clamped.
 */
package com.elmenix.ac130.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class TintedVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final int alpha;
    private final float alphaFloat;

    public TintedVertexConsumer(VertexConsumer delegate, int alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
        // For example, 127 gives ≈ 0.498, the same value the int path writes as green 127.
        this.alphaFloat = alpha / 255f;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        delegate.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        delegate.m_6122_(0, alpha, 0, 255);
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
        delegate.m_7404_(0, alpha, 0, 255);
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
