// Stand-in for net.minecraft.client.model.geom.EntityModelSet (Minecraft 1.21.1): bakes model layers from the layer definitions the host collected.
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    /** Host: vanilla roots (LayerDefinitions.createRoots()) plus those registered through EntityRenderersEvent.RegisterLayerDefinitions. */
    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots = Map.copyOf(roots);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
