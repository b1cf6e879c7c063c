// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition (Minecraft 1.21.1): an unbaked box with its texture offset.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Holds no inflation, mirroring or texture scale, which Minecraft's definition passes to the baked
 * cube.
 */
public final class CubeDefinition {
    private final int texU, texV;
    private final float x, y, z, width, height, depth;

    CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, texWidth, texHeight);
    }
}
