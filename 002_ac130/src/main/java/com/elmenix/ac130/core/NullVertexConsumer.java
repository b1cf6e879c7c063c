/*
 * A single-instance VertexConsumer that discards every vertex attribute. Each setter returns the
 * same instance, so chained calls like addVertex(...).setColor(...) run without writing anything.
 */
package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * 全 noop 顶点消费者 —— 接受所有输入但什么都不写入。
 */
public enum NullVertexConsumer implements VertexConsumer {
    INSTANCE;

    @Override @NotNull public VertexConsumer addVertex(float x, float y, float z) { return this; }
    @Override @NotNull public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override @NotNull public VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    @Override @NotNull public VertexConsumer setColor(int argb) { return this; }
    @NotNull public VertexConsumer setWhiteAlpha(int alpha) { return this; }
    @Override @NotNull public VertexConsumer setUv(float u, float v) { return this; }
    @Override @NotNull public VertexConsumer setUv1(int u, int v) { return this; }
    @Override @NotNull public VertexConsumer setOverlay(int overlay) { return this; }
    @Override @NotNull public VertexConsumer setUv2(int u, int v) { return this; }
    @Override @NotNull public VertexConsumer setLight(int light) { return this; }
    @Override @NotNull public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }

    /**
     * Bulk vertex variant that returns void and ignores every argument.
     */
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {}
}
