// Stand-in for net.minecraft.client.renderer.entity.PigRenderer (Minecraft 1.21.1): the pig model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pig;

public class PigRenderer extends MobRenderer<Pig, PigModel<Pig>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/pig/pig.png");

    public PigRenderer(EntityRendererProvider.Context context) {
        // No saddle layer is added, unlike Minecraft's PigRenderer.
        super(context, new PigModel<>(context.bakeLayer(ModelLayers.PIG)), 0.7F);
    }

    @Override
    public ResourceLocation getTextureLocation(Pig entity) { return TEXTURE; }
}
