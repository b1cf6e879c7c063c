/*
 * Brackets every item render with SuspendDepth.enter and exit, so code reading SuspendDepth can
 * tell when it is inside an item draw, including items drawn during the thermal entity pass.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.effects.SuspendDepth;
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

/** 物品渲染前后分别进入、退出 SuspendDepth。 */
@Mixin(ItemRenderer.class)
public class ItemRendererMixin
{
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void ac130$beforeItem(ItemStack stack, ItemDisplayContext ctx, boolean left,
                                   PoseStack pms, MultiBufferSource buffer,
                                   int light, int overlay, BakedModel model, CallbackInfo ci)
    {
        // Runs before any item geometry is emitted; it pairs with exit below.
        SuspendDepth.enter();
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void ac130$afterItem(ItemStack stack, ItemDisplayContext ctx, boolean left,
                                  PoseStack pms, MultiBufferSource buffer,
                                  int light, int overlay, BakedModel model, CallbackInfo ci)
    {
        // RETURN injections do not run when render throws, so the calls stay paired only on normal
        // return; EntityRenderDispatcherMixin resets SuspendDepth before each overlay draw.
        SuspendDepth.exit();
    }
}
