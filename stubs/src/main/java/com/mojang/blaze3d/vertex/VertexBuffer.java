// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer (Minecraft 1.21.1): an uploaded mesh; drawing counts into BufferUploader's tally.
package com.mojang.blaze3d.vertex;

import java.util.Objects;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer lastBound;
    private final Usage usage;
    private int vertexCount = -1;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        lastBound = this;
    }

    public static void unbind() { lastBound = null; }

    public void upload(MeshData mesh) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    /**
     * The matrices are ignored and the shader is only null-checked; Minecraft's VertexBuffer sets
     * shader uniforms and issues a GL draw.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        Objects.requireNonNull(shader, "shader");
        if (lastBound != this) throw new IllegalStateException("VertexBuffer is not bound");
        if (vertexCount < 0) throw new IllegalStateException("VertexBuffer has nothing uploaded");
        BufferUploader.count(vertexCount);
    }

    @Override
    public void close() {
        closed = true;
        if (lastBound == this) lastBound = null;
    }

    public enum Usage { STATIC, DYNAMIC }
}
