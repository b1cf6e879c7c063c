/*
 * Registers the mod's two entity types, a tiny camera and a large plane, under the ac130 namespace
 * through a DeferredRegister, which only takes effect once it is attached to the mod event bus.
 */
package com.elmenix.ac130.effects;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ElmenixEntities {

    /**
     * The entries get the ids ac130:elmenix_camera and ac130:elmenix_plane. Each builder supplier
     * runs at registration, so calling get() on CAMERA_ENTITY or PLANE_ENTITY before then fails.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ac130");

    /** Camera entity. */
    public static final RegistryObject<EntityType<OrbitCameraEntity>> CAMERA_ENTITY =
        ENTITIES.register("elmenix_camera",
            () -> EntityType.Builder.<OrbitCameraEntity>m_20704_(OrbitCameraEntity::new,
                    MobCategory.MISC)
                .m_20699_(0.1f, 0.1f)
                .m_20698_()
                .m_20716_()
                .m_20719_()
                .m_20702_(1)
                .m_20712_("elmenix_camera"));

    /**
     * The plane entity: a large body and a wide tracking range.
     */
    public static final RegistryObject<EntityType<ElmenixPlane>> PLANE_ENTITY =
        ENTITIES.register("elmenix_plane",
            () -> EntityType.Builder.<ElmenixPlane>m_20704_(ElmenixPlane::new, MobCategory.MISC)
                .m_20699_(20.0f, 8.0f)
                .m_20716_()
                .m_20719_()
                .m_20702_(16)
                .m_20717_(2)
                .m_20712_("elmenix_plane"));
}
