/*
 * Declares both entity types in one DeferredRegister under the "ac130" namespace. As with any
 * DeferredRegister, the holders resolve only after entityTypes has been registered to the mod
 * event bus.
 */
package com.elmenix.ac130.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 空天炮艇实体注册。
 *
 * <ul>
 *   <li>{@code elmenix_plane} —— 飞行本体。</li>
 *   <li>{@code elmenix_camera} —— 视点代理实体。</li>
 * </ul>
 */
public class ElmenixEntities {

    public static final DeferredRegister<EntityType<?>> entityTypes =
            DeferredRegister.create(Registries.ENTITY_TYPE, "ac130");

    /** 视点代理实体。 */
    public static final DeferredHolder<EntityType<?>, EntityType<CameraEntity>> elmenixCamera = entityTypes
            .register("elmenix_camera", () ->
                    EntityType.Builder.<CameraEntity>of(CameraEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F)
                            .eyeHeight(0.0F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(1)
                            .build("elmenix_camera"));

    /** 飞行本体。 */
    public static final DeferredHolder<EntityType<?>, EntityType<FlightEntity>> elmenixPlane = entityTypes
            .register("elmenix_plane", () ->
                    EntityType.Builder.<FlightEntity>of(FlightEntity::new, MobCategory.MISC)
                            .sized(20.0F, 8.0F)
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(2)
                            .build("elmenix_plane"));
}
