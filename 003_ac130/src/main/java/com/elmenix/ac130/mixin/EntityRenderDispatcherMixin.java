/*
 * Redraws each living entity a second time after the normal render, sending its vertices through a
 * ThermalBufferSource wrapped around the caller's buffer. The strength comes from a distance
 * falloff multiplied by a per-entity heat factor. It is stored in OverlayState together with the
 * entity's texture before the second draw runs. A static flag stops that nested draw from
 * triggering the hook again.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.effects.BiomeLightSampler;
import com.elmenix.ac130.effects.HeatCache;
import com.elmenix.ac130.effects.Elmenix;
import com.elmenix.ac130.effects.OverlayState;
import com.elmenix.ac130.effects.SuspendDepth;
import com.elmenix.ac130.effects.ThermalBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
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
 * 二次渲染：把可见的生物实体用热成像缓冲再渲一遍，贴在原模型之上。
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin
{
    /** 防递归：二次渲染期间不再触发本注入。 */
    @Unique
    private static boolean ac130$thermalPass = false;

    /**
     * With require = 0, Mixin does not fail the load if the render target cannot be found; the
     * overlay is simply skipped.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private <E extends Entity> void ac130$afterRender(E entity, double x, double y, double z,
                                                      float entityYaw, float partialTick,
                                                      PoseStack pms, MultiBufferSource buffer,
                                                      int packedLight, CallbackInfo ci)
    {
        // The nested m_114384_ call below returns through this same injection point, so without
        // this check each overlay draw would start another one.
        if (ac130$thermalPass) return;
        // ready is true only between the HEAD and RETURN hooks on renderLevel in
        // GameRendererMixin, so entities drawn outside the level pass, such as in GUIs, get no
        // overlay.
        if (!Elmenix.isViewActive() || !Elmenix.ready) return;
        if (!(entity instanceof LivingEntity living) || entity instanceof ArmorStand) return;

        // 按实体到摄像机的距离平方计算衰减
        Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double dx = living.m_20185_() - camPos.f_82479_;
        double dy = living.m_20186_() - camPos.f_82480_;
        double dz = living.m_20189_() - camPos.f_82481_;
        // The squared distance is passed without a square root: an entity 3, 4 and 0 blocks away
        // on x, y and z gives 25.
        float backgroundFalloff = BiomeLightSampler.computeFalloff(
                dx * dx + dy * dy + dz * dz, living.m_5842_());
        // Entities whose falloff falls below 0.04 are dropped before the heat factor is looked up.
        if (backgroundFalloff < 0.04f) return;

        // 再乘上实体自身的热量系数
        float baseScale = backgroundFalloff * HeatCache.getStillFactor(living);
        // Both factors are tested separately: a falloff of 0.5 times a heat factor of 0.06 gives
        // 0.03, which is under the threshold, so no overlay is drawn.
        if (baseScale < 0.04f) return;

        OverlayState.setScale(baseScale);
        try
        {
            // Any failure while looking up the renderer or its texture leaves the texture null
            // instead of keeping the previous entity's texture.
            OverlayState.setTexture(((EntityRenderDispatcher) (Object) this).m_114382_(entity).m_5478_(entity));
        }
        catch (Exception e) { OverlayState.setTexture(null); }

        // 在外层缓冲之上再套一层 ThermalBufferSource
        ThermalBufferSource thermal = new ThermalBufferSource(buffer, baseScale, true);
        // The flag must be set before the nested call, because that call re-enters this method at
        // RETURN.
        ac130$thermalPass = true;
        // Clears the state built up by ItemRendererMixin's enter and exit calls, so each overlay
        // draw starts from the same point.
        SuspendDepth.reset();
        try
        {
            ((EntityRenderDispatcher) (Object) this).m_114384_(entity, x, y, z,
                    entityYaw, partialTick, pms, thermal, packedLight);
        }
        catch (Throwable t)
        {
            // 任何异常都吞掉，绝不把错误传给主渲染器
        }
        finally
        {
            // Cleared in finally so that a throwing draw does not leave the flag set; otherwise
            // every later entity would skip its overlay.
            ac130$thermalPass = false;
        }
    }
}
