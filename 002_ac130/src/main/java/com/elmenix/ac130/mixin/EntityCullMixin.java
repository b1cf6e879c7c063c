/*
 * Hooks two Entity methods so that entities are not culled while the elmenix camera is active and
 * noEntityCulling is enabled. Both conditions are read again on every call, so turning either one
 * off brings back vanilla culling at once.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.core.ElmenixConfig;
import com.elmenix.ac130.core.Ac130CameraController;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 载具相机下放开实体剔除：距离剔除（{@code shouldRenderAtSqrDistance}）一律放行，
 * 视锥剔除用的包围盒（{@code getBoundingBoxForCulling}）外扩。
 * 仅在载具开机且配置开启（{@code noEntityCulling}）时生效。
 */
@Mixin(Entity.class)
public abstract class EntityCullMixin {

    /**
     * At HEAD with a return value set, the vanilla distance test never runs, so every distance
     * passes.
     */
    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
    private void ac130$noDistanceCull(double distanceSqr, CallbackInfoReturnable<Boolean> cir) {
        if (Ac130CameraController.isActive() && ElmenixConfig.isNoEntityCulling()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * At RETURN, the hook reads the box vanilla computed and replaces it with a larger one.
     */
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void ac130$widenCullBox(CallbackInfoReturnable<AABB> cir) {
        if (Ac130CameraController.isActive() && ElmenixConfig.isNoEntityCulling()) {
            AABB box = cir.getReturnValue();
            // Null and NaN boxes are passed through unchanged. A 1x1x1 box becomes 33x33x33 after
            // inflating by 16 on each side.
            if (box != null && !box.hasNaN()) {
                // 四面八方各外扩 16 格，避免视锥边缘的实体被判死。
                cir.setReturnValue(box.inflate(16.0));
            }
        }
    }
}
