/*
 * Registers client resources on the mod event bus during startup: the four key mappings and the
 * layer definition that ClientEvents bakes. It also registers renderers for the two mod entities
 * and defers setup of RendererDetector and ThermalMode. Finally it attaches a ThermalEntityLayer
 * to every living-entity renderer and every player-skin renderer.
 */
package com.elmenix.ac130.client;

import com.elmenix.ac130.core.ElmenixEntities;
import com.elmenix.ac130.core.ElmenixModel;
import com.elmenix.ac130.core.ElmenixRenderer;
import com.elmenix.ac130.core.KeyBindings;
import com.elmenix.ac130.core.RendererDetector;
import com.elmenix.ac130.core.ThermalEntityLayer;
import com.elmenix.ac130.core.ThermalMode;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "ac130", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(KeyBindings.toggleKey);
        event.register(KeyBindings.thermalKey);
        event.register(KeyBindings.hostilesKey);
        event.register(KeyBindings.reloadKey);
    }

    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Must be registered, or ClientEvents cannot bake ElmenixModel.layerLocation.
        event.registerLayerDefinition(ElmenixModel.layerLocation, ElmenixModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The camera entity gets NoopRenderer, so it is never drawn, while the plane entity uses
        // ElmenixRenderer.
        event.registerEntityRenderer(ElmenixEntities.elmenixCamera.get(), NoopRenderer::new);
        event.registerEntityRenderer(ElmenixEntities.elmenixPlane.get(), ElmenixRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs these on the main thread after parallel mod setup, rather than on the
        // thread that delivers the event.
        event.enqueueWork(RendererDetector::init);
        event.enqueueWork(ThermalMode::init);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // 为所有生物渲染器添加热成像层。
        for (EntityType<?> type : event.getEntityTypes()) {
            // Renderers that are not LivingEntityRenderer are skipped, since addLayer is only
            // called on that type.
            if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> renderer) {
                // The raw cast lets a ThermalEntityLayer be added despite the wildcard type
                // arguments; each renderer gets its own layer instance.
                @SuppressWarnings({"unchecked", "rawtypes"})
                var safe = (LivingEntityRenderer) renderer;
                safe.addLayer(new ThermalEntityLayer<>(safe));
            }
        }
        // 玩家皮肤渲染器同样添加。
        for (var model : event.getSkins()) {
            // Player skins have their own renderers that are reached through getSkins rather than
            // getEntityTypes, so they get the layer here.
            if (event.getSkin(model) instanceof LivingEntityRenderer<?, ?> playerRenderer) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                var safePlayer = (LivingEntityRenderer) playerRenderer;
                safePlayer.addLayer(new ThermalEntityLayer<>(safePlayer));
            }
        }
    }
}
