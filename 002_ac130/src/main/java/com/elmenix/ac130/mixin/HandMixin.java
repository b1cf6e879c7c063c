/*
 * Replaces the packedLight argument of ItemInHandRenderer.renderArmWithItem with a constant while
 * thermal mode is active, so first-person hands and held items render at a fixed light level.
 * Otherwise the value passes through unchanged.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.core.ThermalMode;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 热成像模式下第一人称手部/物品以满亮度渲染。
 *
 * ModifyVariable 在方法头改 packedLight 参数，纯光照数值，不碰渲染目标。
 */
@Mixin(ItemInHandRenderer.class)
public abstract class HandMixin {

    /**
     * ordinal = 0 with argsOnly selects the first int parameter, and require = 0 makes the
     * injection optional.
     */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private int ac130$handLight(int packedLight) {
        if (ThermalMode.isThermalActive()) {
            return 0x00F000F0; // packedBlock 15 + packedSky 15
        }
        return packedLight;
    }
}
