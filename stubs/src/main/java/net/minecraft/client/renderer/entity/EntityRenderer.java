// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (Minecraft 1.21.1, pre render-state form): per-type renderer base.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    /** Distance check (Entity.shouldRenderAtSqrDistance), then the culling box against the frustum. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        double dx = entity.getX() - camX, dy = entity.getY() - camY, dz = entity.getZ() - camZ;
        if (!entity.shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz)) return false;
        // Unlike Minecraft, entities with noCulling set are still frustum-tested here, and a
        // leashed entity is not kept visible through its leash holder.
        AABB box = entity.getBoundingBoxForCulling().inflate(0.5);
        if (box.hasNaN() || box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ == 0.0)
            box = new AABB(entity.getX() - 2.0, entity.getY() - 2.0, entity.getZ() - 2.0, entity.getX() + 2.0, entity.getY() + 2.0,
                    entity.getZ() + 2.0);
        return frustum.isVisible(box);
    }

    /** The base draws nothing (name tags are not drawn by the stand-in). */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    public abstract ResourceLocation getTextureLocation(T entity);
}
