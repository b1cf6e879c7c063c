// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft 1.21.1): an ordered list of vertex attributes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<VertexFormatElement> elements;

    VertexFormat(String name, VertexFormatElement... elements) {
        this.name = name;
        this.elements = List.of(elements);
    }

    public List<VertexFormatElement> getElements() { return elements; }

    @Override
    public String toString() { return "VertexFormat[" + name + "]"; }

    /**
     * Only QUADS; Minecraft's Mode also has TRIANGLES, LINES, others.
     */
    public enum Mode { QUADS }
}
