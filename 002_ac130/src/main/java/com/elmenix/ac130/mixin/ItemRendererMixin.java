/*
 * Wraps ItemRenderer.render so that SuspendCounter.beginSuspend runs at its head and
 * SuspendCounter.endSuspend runs at each normal return, which keeps the counter raised exactly
 * while an item is being drawn. The two injections depend on each other: each begin made here is
 * balanced by the end in the second hook.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.core.SuspendCounter;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 物品渲染前后分别开始/结束抑制计数。
 */
@Mixin(ItemRenderer.class)
public class ItemRendererMixin {

    /**
     * With require = 0, Mixin does not fail loading if this injection point is not found; the hook
     * then simply never runs.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void ac130$beforeItem(ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
                                  PoseStack poseStack, MultiBufferSource source, int light, int overlay,
                                  BakedModel model, CallbackInfo ci) {
        SuspendCounter.beginSuspend();
    }

    /**
     * A RETURN injection is placed before every return instruction, so each normal exit from
     * render ends the suspension begun in the HEAD hook.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void ac130$afterItem(ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
                                 PoseStack poseStack, MultiBufferSource source, int light, int overlay,
                                 BakedModel model, CallbackInfo ci) {
        SuspendCounter.endSuspend();
    }
}
