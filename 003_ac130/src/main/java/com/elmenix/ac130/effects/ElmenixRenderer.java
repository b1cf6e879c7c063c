/*
 * Renders the gunship plane entity. It pushes a pose, rotates by the given yaw and by the entity's
 * pitch and bank at partialTick, draws the shared model and pops the pose. Any plane owned by the
 * local player is skipped in both the culling check and the draw. The overridden base methods cast
 * their Entity to ElmenixPlane and forward to the typed versions.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ElmenixRenderer extends EntityRenderer<ElmenixPlane> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("ac130", "textures/entity/elmenix/body.png");

    public ElmenixRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * 本地玩家自己拥有的飞机实体不渲染。
     */
    private static boolean isOwnPlayer(ElmenixPlane entity) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // With no local player this returns false, so every plane is drawn in that case.
        return local != null && local.m_20148_().equals(entity.getOwnerUUID());
    }

    public boolean shouldRender(ElmenixPlane entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        if (isOwnPlayer(entity)) return false;
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    public void render(ElmenixPlane entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        if (isOwnPlayer(entity)) return;

        // The push and the pop at the end keep these rotations from leaking into later drawing
        // with the same pose stack. Because the order is yaw, then pitch, then bank, each later
        // rotation turns in the frame left by the earlier ones.
        pose.m_85836_();

        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-entityYaw));

        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-entity.getPitchDeg(partialTick)));

        // Roll 在 entity 本地空间里应用
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(-entity.getBank(partialTick)));

        ElmenixModel2.get().render(pose, buffer, packedLight);
        pose.m_85849_();
    }

    public ResourceLocation getTextureLocation(ElmenixPlane entity) {
        return TEXTURE;
    }

    /**
     * Each override casts its argument, so this renderer must only be registered for ElmenixPlane
     * entities or the cast throws.
     */
    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((ElmenixPlane) entity);
    }

    @Override
    public void m_7392_(Entity entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffer, int packedLight) {
        render((ElmenixPlane) entity, yaw, partialTick, pose, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(Entity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                           double camX, double camY, double camZ) {
        return shouldRender((ElmenixPlane) entity, frustum, camX, camY, camZ);
    }
}
