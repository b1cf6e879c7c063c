/*
 * After each entity render, living entities other than armor stands are drawn a second time
 * through a ThermalBufferSource, while thermal mode is on and a level frame is in progress. The
 * strength is WeatherTracker visibility times HeatSourceTracker coverage. OverlayState receives
 * that strength and the renderer's texture before the second draw. The static ac130$thermalPass
 * flag marks the nested render, so the RETURN hook it triggers again exits at once.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.core.OverlayState;
import com.elmenix.ac130.core.WeatherTracker;
import com.elmenix.ac130.core.HeatSourceTracker;
import com.elmenix.ac130.core.SuspendCounter;
import com.elmenix.ac130.core.ThermalBufferSource;
import com.elmenix.ac130.core.ThermalMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 热成像模式下，每个生物（盔甲架除外）正常渲染后，再以热成像缓冲源重绘一遍，
 * 复用原渲染器的模型与动画。
 *
 * 重绘强度 = 按距离/水下计算的可见度 × 该生物的热源覆盖率；过低则跳过。
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /**
     * The flag is static, so it is shared by every dispatcher instance and covers the whole nested
     * call.
     */
    @Unique
    private static boolean ac130$thermalPass = false;

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private <E extends Entity> void ac130$afterRender(
            E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            CallbackInfo ci) {
        // Without this check the nested render below would run this hook again and recurse.
        if (ac130$thermalPass) return;
        // ThermalMode.active is set at the head of renderLevel and cleared at its end in
        // GameRendererMixin, so entities rendered outside renderLevel get no thermal pass.
        if (!ThermalMode.isThermalActive() || !ThermalMode.active) return;
        if (!(entity instanceof LivingEntity)) return;
        if (entity instanceof ArmorStand) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double dx = entity.getX() - cam.x;
        double dy = entity.getY() - cam.y;
        double dz = entity.getZ() - cam.z;
        // This is the squared distance from the camera to the entity's position (its feet), which
        // computeVisibility takes directly.
        double distSq = dx * dx + dy * dy + dz * dz;

        // 可见性 = 距离/水下可见度 × 热源覆盖率。
        float v = WeatherTracker.computeVisibility(distSq, entity.isUnderWater());
        // The 0.04 threshold is checked before and after coverage is applied. For example, 0.5
        // visibility times 0.06 coverage gives 0.03, which is skipped.
        if (v < 0.04f) return;
        // 乘以生物自身的热源覆盖率。
        float coverage = HeatSourceTracker.getEntityCoverage((LivingEntity) entity);
        v *= coverage;
        if (v < 0.04f) return;

        OverlayState.setScale(v);
        try {
            // If the renderer lookup or texture lookup throws, the texture falls back to null and
            // the pass still runs.
            @SuppressWarnings("unchecked")
            EntityRenderer<? super E> renderer = (EntityRenderer<? super E>)
                    ((EntityRenderDispatcher) (Object) this).getRenderer(entity);
            OverlayState.setTexture(renderer.getTextureLocation(entity));
        } catch (Exception e) {
            OverlayState.setTexture(null);
        }
        // The thermal buffer wraps the caller's buffers with the computed strength.
        ThermalBufferSource thermalBuffer = new ThermalBufferSource(buffers, v, true);

        ac130$thermalPass = true;
        // SuspendCounter is reset right before the nested render.
        SuspendCounter.reset();
        try {
            ((EntityRenderDispatcher) (Object) this).render(entity, x, y, z, yaw, partialTick, poseStack, thermalBuffer, packedLight);
        } catch (Throwable ignored) {
        } finally {
            // The flag is cleared in finally, so a failed nested render does not stop thermal
            // passes for later entities.
            ac130$thermalPass = false;
        }
    }
}
