// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft 1.21.1): the vertex layouts the game's shaders use.
package com.mojang.blaze3d.vertex;

import static com.mojang.blaze3d.vertex.VertexFormatElement.*;

/**
 * Only five layouts here; Minecraft's DefaultVertexFormat has more, such as POSITION_TEX.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", VertexFormatElement.POSITION, COLOR, UV0, UV2, NORMAL);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", VertexFormatElement.POSITION, COLOR, UV0, UV1, UV2, NORMAL);
    public static final VertexFormat POSITION = new VertexFormat("POSITION", VertexFormatElement.POSITION);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", VertexFormatElement.POSITION, COLOR);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", VertexFormatElement.POSITION, UV0, COLOR);
}
