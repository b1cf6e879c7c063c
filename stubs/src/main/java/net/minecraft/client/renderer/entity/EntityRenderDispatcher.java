// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft 1.21.1): finds an entity's renderer and runs it; counts renders.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final EntityModelSet entityModels;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private int renderCount;

    /** Host: built from the baked model set (Minecraft.getEntityModels()). */
    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    /** Host: the context renderers are created with. */
    public EntityRendererProvider.Context createContext() { return new EntityRendererProvider.Context(this, entityModels); }

    /** Creates every renderer (vanilla + EntityRenderersEvent.RegisterRenderers); the host then posts EntityRenderersEvent.AddLayers. */
    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = createContext();
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }

    /** Host: renderers by entity type (for AddLayers). */
    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() { return renderers; }

    /** Host: player renderers by skin model (for AddLayers). */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    /** Default skins: a player's UUID picks slim or wide, half each. */
    public static PlayerSkin.Model skinModel(Player player) {
        return Math.floorMod(player.getUUID().hashCode(), 18) < 9 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E> getRenderer(E entity) {
        if (entity instanceof Player player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(skinModel(player));
            return (EntityRenderer<? super E>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super E>) renderers.get(entity.getType());
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Mixin target. Entities of a type without a renderer are skipped. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack,
                                          MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
        renderCount++;
    }

    /** Host: entity renders since the last reset. */
    public int renderCount() { return renderCount; }

    public void resetCounts() { renderCount = 0; }
}
