/*
 * Loads the thermal_entity shader with the f_85812_ vertex format during Forge's
 * shader-registration event, and keeps the instance in a static field for renderer code to read.
 */
package com.elmenix.ac130.thermal;

import com.elmenix.ac130.AC130Mod;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the entity thermal shader and exposes it to the renderer.
 */
@Mod.EventBusSubscriber(modid = "ac130", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ThermalShaders {
    /**
     * Stays null until the registration callback runs, and stays null if loading threw.
     */
    private static ShaderInstance thermalShader;

    public static ShaderInstance getThermalShader() {
        return thermalShader;
    }

    @SubscribeEvent
    public static void onRegisterShaders(final RegisterShadersEvent event) {
        try {
            // The field is set by the callback passed along with the instance, not by an
            // assignment here.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            new ResourceLocation("ac130", "thermal_entity"),
                            DefaultVertexFormat.f_85812_),
                    shader -> thermalShader = shader);
            AC130Mod.LOGGER.info("[AC130] Thermal entity shader registered.");
        } catch (IOException e) {
            AC130Mod.LOGGER.error("[AC130] Failed to register thermal entity shader.", e);
        }
    }
}
