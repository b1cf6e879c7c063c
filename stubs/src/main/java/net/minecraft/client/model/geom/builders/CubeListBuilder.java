// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (Minecraft 1.21.1): collects boxes for one part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps texture offsets and plain boxes only; Minecraft's builder also tracks mirroring and
 * inflation.
 */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, width, height, depth));
        return this;
    }

    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
