/*
 * Replaces the first int argument of renderArmWithItem with the constant 15728880 while the
 * gunship view is active, and otherwise passes the original light through.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.effects.Elmenix;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 炮艇视角下手臂和手持物品用满亮度渲染。
 */
@Mixin(ItemInHandRenderer.class)
public abstract class HandMixin
{
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"),
                     argsOnly = true, ordinal = 0, require = 0)
    private int ac130$handLight(int light)
    {
        // Because require = 0, a missing target only disables this override.
        return Elmenix.isViewActive() ? 15728880 : light;
    }
}
