// Stand-in for net.minecraft.client.renderer.entity.EntityRenderers (Minecraft 1.21.1): renderer providers per entity type (vanilla + registered) and the player skin renderers.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    static {
        // Only zombie, pig and armor stand get providers in this stub, whereas Minecraft registers
        // one for each entity type it renders; any other type has no renderer unless passed to
        // register, and the dispatcher then skips it.
        EntityRendererProvider<Zombie> zombie = ZombieRenderer::new;
        EntityRendererProvider<Pig> pig = PigRenderer::new;
        EntityRendererProvider<ArmorStand> armorStand = ArmorStandRenderer::new;
        PROVIDERS.put(EntityType.ZOMBIE, zombie);
        PROVIDERS.put(EntityType.PIG, pig);
        PROVIDERS.put(EntityType.ARMOR_STAND, armorStand);
    }

    public static <T extends Entity> void register(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
        PROVIDERS.put(entityType, provider);
    }

    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to create model for " + type.getDescriptionId(), e);
            }
        });
        return renderers;
    }

    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> createPlayerRenderers(EntityRendererProvider.Context context) {
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> renderers = new LinkedHashMap<>();
        renderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        renderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        return renderers;
    }
}
