// Stand-in for net.minecraft.client.model.geom.ModelLayers (Minecraft 1.21.1): the vanilla layers the stand-in renders.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Defines five layers only; Minecraft's class defines one for each vanilla model.
 */
public class ModelLayers {
    public static final ModelLayerLocation ARMOR_STAND = register("armor_stand");
    public static final ModelLayerLocation PIG = register("pig");
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");
    public static final ModelLayerLocation ZOMBIE = register("zombie");

    private static ModelLayerLocation register(String path) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", path), "main");
    }
}
