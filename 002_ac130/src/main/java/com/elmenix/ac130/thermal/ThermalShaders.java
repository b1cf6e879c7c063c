/*
 * Builds the ac130:thermal_entity shader with the NEW_ENTITY vertex format during shader
 * registration. It keeps the loaded instance in a static field that other renderers read through
 * getThermalShader.
 */
package com.elmenix.ac130.thermal;

import com.elmenix.ac130.AC130Mod;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** 注册热成像实体着色器 ac130:thermal_entity。 */
@EventBusSubscriber(modid = "ac130", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ThermalShaders {

    /**
     * Null until the register callback runs; it stays null if construction threw, and
     * getThermalShader then returns null.
     */
    private static ShaderInstance thermalShader;

    public static ShaderInstance getThermalShader() {
        return thermalShader;
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // Constructing the ShaderInstance reads its definition through the event's resource
            // provider and can throw IOException. The callback stores the instance when the event
            // hands it back.
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ac130", "thermal_entity"),
                    DefaultVertexFormat.NEW_ENTITY),
                    shader -> thermalShader = shader);
            AC130Mod.LOGGER.info("[AC130] Thermal entity shader registered.");
        } catch (IOException e) {
            AC130Mod.LOGGER.error("[AC130] Failed to register thermal entity shader.", e);
        }
    }
}
