package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * VertexConsumer that writes a fixed intensity into the green channel of the vertex
 * color and forces full light for thermal rendering.
 */
public class IntensityVertexConsumer implements VertexConsumer {

    // Packed full-bright light value (0x00F000F0).
    private static final int FULLBRIGHT = 15728880;
    /**
     * Same full-bright light as HeatVertexConsumer: 240 = 15 << 4 for both block and sky.
     */
    private static final int FULLBRIGHT_U = 240;
    private static final int FULLBRIGHT_V = 240;

    private final VertexConsumer delegate;
    private final int level;
    /** Pre-packed ARGB int for {@link #setColor(int)} — see {@link HeatVertexConsumer}
     *  for layout. */
    private final int packedArgb;

    /**
     * Unlike HeatVertexConsumer, no brightness curve is applied; the intensity is used as given
     * after clamping.
     */
    public IntensityVertexConsumer(VertexConsumer delegate, int heatIntensity) {
        this.delegate = delegate;
        // The clamp keeps the shift inside the green byte: 300 becomes 255 and -5 becomes 0.
        this.level = Math.max(0, Math.min(255, heatIntensity));
        // Level 128 gives 0xFF008000.
        this.packedArgb = 0xFF000000 | (this.level << 8);
    }

    @Override
    @NotNull
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Set red+blue to 0, green to level.
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setColor(float r, float g, float b, float a) {
        // Set red+blue to 0, green to level.
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setColor(int argb) {
        // Write the precomputed packed ARGB value.
        delegate.setColor(packedArgb);
        return this;
    }

    /** Same green-channel write as the other color paths; the alpha argument is ignored. */
    @NotNull
    public VertexConsumer setWhiteAlpha(int alpha) {
        // Set red+blue to 0, green to level.
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setOverlay(int overlay) {
        delegate.setOverlay(overlay);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setUv2(int u, int v) {
        // Force full brightness; caller values ignored.
        delegate.setUv2(FULLBRIGHT_U, FULLBRIGHT_V);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setLight(int packedLight) {
        // Packed-light path, matched to setUv2.
        delegate.setLight(FULLBRIGHT);
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer setNormal(float nx, float ny, float nz) {
        delegate.setNormal(nx, ny, nz);
        return this;
    }
}
