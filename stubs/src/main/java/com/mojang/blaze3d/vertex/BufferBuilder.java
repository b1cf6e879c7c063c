// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Minecraft 1.21.1): takes vertices, counts them and keeps the colours given; build() hands the count on as MeshData.
package com.mojang.blaze3d.vertex;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private boolean building = true;
    private int vertices;
    private final IntSet colours = new IntLinkedOpenHashSet();

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    /** Host: vertices added so far. */
    public int vertexCount() { return vertices; }

    /** Host: the distinct vertex colours given so far, as ARGB. */
    public IntSet colours() { return colours; }

    public MeshData build() {
        ensureBuilding();
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Only the set of distinct colours is kept, not a colour per vertex.
        colours.add((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
        return this;
    }

    /**
     * UV, overlay, light and normal values are dropped in this stub; Minecraft's BufferBuilder
     * writes them into the vertex data.
     */
    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }

    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) { return this; }
}
