// Stand-in for net.minecraft.client.model.geom.LayerDefinitions (Minecraft 1.21.1): the vanilla layer definitions (host adds the mods' ones).
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Five layers only; Minecraft returns every vanilla layer, the armor stand with its own mesh.
 */
public class LayerDefinitions {
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(4), 64, 64);
        return Map.of(ModelLayers.ARMOR_STAND, humanoid, ModelLayers.ZOMBIE, humanoid, ModelLayers.PIG, PigModel.createBodyLayer(),
                ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(false), 64, 64),
                ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(true), 64, 64));
    }
}
