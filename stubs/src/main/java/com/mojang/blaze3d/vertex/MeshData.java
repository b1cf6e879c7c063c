// Stand-in for com.mojang.blaze3d.vertex.MeshData (Minecraft 1.21.1): a finished batch of vertices (only its layout and count are kept).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int vertexCount() { return vertexCount; }

    @Override
    public void close() {}
}
