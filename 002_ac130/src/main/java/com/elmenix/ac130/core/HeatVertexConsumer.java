package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * VertexConsumer that writes the heat value into the <em>green</em> channel of the
 * vertex color (red and blue zero, alpha 255) and forces full block and sky light,
 * whatever the caller writes.
 */
public class HeatVertexConsumer implements VertexConsumer {

    // Packed full-bright light value (0x00F000F0).
    private static final int FULLBRIGHT = 15728880;
    /**
     * 240 is light level 15 shifted left by 4. Block 240 | sky 240 << 16 gives the packed
     * FULLBRIGHT 0x00F000F0.
     */
    private static final int FULLBRIGHT_U = 240;
    private static final int FULLBRIGHT_V = 240;

    private final VertexConsumer delegate;
    /** Post-curve heat level written into the green channel. */
    private final int level;
    /** Pre-packed ARGB int for {@link #setColor(int)}. Layout: alpha=0xFF in high byte,
     *  level in bits 8-15, red and blue zero. Precomputed once since heat is final at
     *  construction. */
    private final int packedArgb;

    /**
     * Every color overload writes the same value, so the heat shown does not depend on which path
     * the model uses.
     */
    public HeatVertexConsumer(VertexConsumer delegate, float heat) {
        this.delegate = delegate;
        // Apply the brightness curve once at construction so every color write path
        // carries the same post-curve value.
        this.level = BrightnessCurve.applyCurve((int) (heat * 255f));
        // The green byte holds the level only if applyCurve returns 0..255; a larger value would
        // carry into the red byte. Level 200 gives 0xFF00C800.
        this.packedArgb = 0xFF000000 | (this.level << 8);
    }

    @Override @NotNull
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Caller color is ignored; write green-channel heat.
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setColor(float r, float g, float b, float a) {
        // Same green-channel write as setColor(int r, int g, int b, int a).
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setColor(int argb) {
        // Single-int path: write the precomputed packed ARGB with the level on green.
        delegate.setColor(packedArgb);
        return this;
    }

    /** Writes the same green-channel heat as the other color paths; the alpha argument
     *  is ignored. */
    @NotNull
    public VertexConsumer setWhiteAlpha(int alpha) {
        delegate.setColor(0, level, 0, 255);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setUv(float u, float v) {
        // Texture coordinates pass through unchanged.
        delegate.setUv(u, v);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setOverlay(int overlay) {
        delegate.setOverlay(overlay);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setUv2(int u, int v) {
        // Always full light; caller values ignored.
        delegate.setUv2(FULLBRIGHT_U, FULLBRIGHT_V);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setLight(int packedLight) {
        // Packed-light path, matched to setUv2 so both light entry points agree.
        delegate.setLight(FULLBRIGHT);
        return this;
    }

    @Override @NotNull
    public VertexConsumer setNormal(float nx, float ny, float nz) {
        // Normals pass through because the target render types keep the NEW_ENTITY layout, which
        // includes them.
        delegate.setNormal(nx, ny, nz);
        return this;
    }
}
