// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (Minecraft 1.21.1): players, one renderer per skin model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel<Player>> {
    private final ResourceLocation texture;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean useSlimModel) {
        super(context, new PlayerModel<>(context.bakeLayer(useSlimModel ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), useSlimModel), 0.5F);
        // Fixed texture per model, where Minecraft uses each player's skin; no armor or cape
        // layers are added.
        this.texture = ResourceLocation.fromNamespaceAndPath("minecraft",
                useSlimModel ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }

    @Override
    public ResourceLocation getTextureLocation(Player entity) { return texture; }
}
