// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (Minecraft 1.21.1): "draws" a mesh by counting the draw and its vertices.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public class BufferUploader {
    private static int draws;
    private static long vertices;

    public static void drawWithShader(MeshData mesh) {
        if (RenderSystem.getShader() == null) throw new IllegalStateException("No shader set");
        count(mesh.vertexCount());
        mesh.close();
    }

    static void count(int vertexCount) {
        draws++;
        vertices += vertexCount;
    }

    /** Host: draw calls since the last reset. */
    public static int drawCount() { return draws; }

    /** Host: vertices drawn since the last reset. */
    public static long drawnVertices() { return vertices; }

    /** Host: starts a new count (e.g. per frame). */
    public static void resetCounts() {
        draws = 0;
        vertices = 0;
    }
}
