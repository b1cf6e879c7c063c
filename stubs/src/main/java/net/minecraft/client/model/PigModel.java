// Stand-in for net.minecraft.client.model.PigModel (Minecraft 1.21.1): head with snout, body and four legs.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class PigModel<T extends Entity> extends EntityModel<T> {
    private static final float DEG = (float) Math.PI / 180F;
    private final ModelPart head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg;

    public PigModel(ModelPart root) {
        head = root.getChild("head");
        body = root.getChild("body");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
    }

    /**
     * The real method takes a CubeDeformation, but this stub takes none and builds the same boxes
     * on a 64x64 texture.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -4, -8, 8, 8, 8)
                .texOffs(16, 16).addBox(-2, 0, -9, 4, 3, 1), PartPose.offset(0, 12, -6));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(28, 8).addBox(-5, -10, -7, 10, 16, 8),
                PartPose.offsetAndRotation(0, 11, 2, (float) (Math.PI / 2), 0, 0));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 6, 4);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-3, 18, 7));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(3, 18, 7));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-3, 18, -5));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(3, 18, -5));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * DEG;
        head.xRot = headPitch * DEG;
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        rightHindLeg.xRot = leftFrontLeg.xRot = swing;
        leftHindLeg.xRot = rightFrontLeg.xRot = -swing;
    }

    /**
     * The real pig renders through its ageable base, which shrinks baby pigs and scales their
     * heads, but this stub always draws all six parts at full size.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : List.of(head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg))
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
