// Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement (Minecraft 1.21.1): one attribute of a vertex layout.
package com.mojang.blaze3d.vertex;

/**
 * Minecraft's record has id, index, type, usage, count instead.
 */
public record VertexFormatElement(int id, String name, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, "Position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, "Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, "UV0", 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, "UV1", 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, "UV2", 4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, "Normal", 3);
}
