/*
 * Changes how entities are culled while the gunship view is active and the cull-bypass setting is
 * on. Both hooks check the same two flags, so turning either off restores vanilla culling on the
 * next query.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.effects.ConfigHolder;
import com.elmenix.ac130.effects.ElmenixCamera;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 实体剔除的覆写。炮艇视角激活且配置允许时，
 * 不按距离剔除实体，并把视锥剔除用的包围盒放大。
 */
@Mixin(Entity.class)
public abstract class EntityCullMixin
{
    /** 距离剔除：直接判为可渲染。 */
    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
    private void ac130$noDistanceCull(double distSqr, CallbackInfoReturnable<Boolean> cir)
    {
        // Setting the return value at HEAD cancels the vanilla distance test, so any distSqr,
        // however large, counts as renderable.
        if (ElmenixCamera.isActive()
                && ConfigHolder.isCullBypassEnabled()) cir.setReturnValue(true);
    }

    /** 视锥剔除：包围盒向外扩 16 格。 */
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void ac130$widenCullBox(CallbackInfoReturnable<AABB> cir)
    {
        // Runs at RETURN, so it edits the box vanilla already computed instead of replacing that
        // computation.
        if (!ElmenixCamera.isActive()
                || !ConfigHolder.isCullBypassEnabled()) return;
        AABB box = cir.getReturnValue();
        // A null box, or one for which m_82392_ is true, is returned as it was; only other boxes
        // are swapped for the m_82400_(16.0) result.
        if (box != null && !box.m_82392_())
            cir.setReturnValue(box.m_82400_(16.0));
    }
}
