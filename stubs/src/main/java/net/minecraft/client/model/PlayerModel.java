// Stand-in for net.minecraft.client.model.PlayerModel (Minecraft 1.21.1): the humanoid with wide (4 px) or slim (3 px) arms.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    public static MeshDefinition createMesh(boolean slim) { return HumanoidModel.createMesh(slim ? 3 : 4); }

}
