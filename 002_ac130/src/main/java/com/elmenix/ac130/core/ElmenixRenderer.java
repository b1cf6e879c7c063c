package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws gunships belonging to other players. The local player's own elmenix is never drawn.
 */
public class ElmenixRenderer extends EntityRenderer<FlightEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ac130",
            "textures/entity/elmenix/body.png"
    );

    private final ElmenixModel model;

    public ElmenixRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new ElmenixModel(context.bakeLayer(ElmenixModel.layerLocation));
    }

    private static boolean isOwnElmenix(FlightEntity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(entity.getOwnerUUID());
    }

    @Override
    public boolean shouldRender(FlightEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Rejected both here and in render, so the owner's elmenix is skipped by the visibility
        // check and by the draw call alike.
        if (isOwnElmenix(entity)) {
            return false;
        }
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void render(
            FlightEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        if (isOwnElmenix(entity)) {
            return;
        }

        poseStack.pushPose();

        // The order is yaw, then pitch, then bank. Each later rotation turns about axes already
        // rotated by the earlier ones, so reordering changes the pose.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-entity.getPitchDeg(partialTick)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-entity.getBank(partialTick)));

        // Without the .acm mesh the built-in model is drawn, scaled and mirrored as in the intro.
        ElmenixModel2 model2 = ElmenixModel2.getInstance();
        if (model2 != null) {
            model2.render(poseStack, buffer, packedLight);
        } else {
            poseStack.scale(-0.25f, -0.25f, 0.25f);
            model.render(poseStack, buffer, packedLight, 0.0f);
        }

        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(FlightEntity entity) {
        return TEXTURE;
    }
}
