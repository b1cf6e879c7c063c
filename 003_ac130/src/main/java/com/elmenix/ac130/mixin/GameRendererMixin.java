/*
 * Runs post-processing after each level render. While the gunship view is active it applies a
 * thermal PostChain, picking a separate chain in the Nether and feeding it time and biome
 * uniforms. After that, in any view, it runs a shockwave chain whose blast uniforms come from
 * SmokeSystem. The shockwave chain is tied to the exact main render target object and its size,
 * and is rebuilt whenever either changes. Repeated rebuilds or failures switch it off for the rest
 * of the session. The HEAD and RETURN hooks on renderLevel also open and close the window in which
 * the entity overlay may draw.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.AC130Mod;
import com.elmenix.ac130.effects.BiomeLightSampler;
import com.elmenix.ac130.effects.ConfigHolder;
import com.elmenix.ac130.effects.Elmenix;
import com.elmenix.ac130.effects.ShaderSuspender;
import com.elmenix.ac130.effects.SmokeSystem;
import com.elmenix.ac130.effects.ThermalLayer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 renderLevel 结束后用 PostChain 跑热成像后处理，再叠上冲击波折射。
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin
{
    /**
     * Shadows GameRenderer's own Minecraft field so the hooks can reach the texture manager,
     * resource manager, main render target and window.
     */
    @Shadow
    @Final
    Minecraft f_109059_;

    @Unique private PostChain ac130$postOverworld;
    @Unique private PostChain ac130$postNether;
    @Unique private PostChain ac130$postShock;
    /**
     * Stored as Object and compared by identity; a new target with the same size still forces a
     * rebuild.
     */
    @Unique private Object    ac130$shockBoundTo; // 当初绑定冲击波链时用的主渲染目标
    @Unique private int       ac130$shockW;
    @Unique private int       ac130$shockH;
    @Unique private boolean   ac130$shadersReady = false;
    @Unique private int       ac130$frame = 0;

    // ---- 冲击波安全闸 ----
    // 连续失败或主渲染目标反复变化时，本次游戏内永久关掉冲击波。
    @Unique private boolean ac130$shockBroken = false;
    /**
     * Counts consecutive failures; reset only after a successful shockwave frame.
     */
    @Unique private int ac130$shockFails = 0;
    /**
     * Never reset, so it counts every rebuild in the session, including the one after each resize.
     */
    @Unique private int ac130$shockRebuilds = 0;

    /**
     * Loads the two thermal chains at most once per open renderer.
     */
    @Unique
    private void ac130$ensureLoaded()
    {
        if (ac130$shadersReady) return;
        // Set before loading, so a chain that fails stays null and is not retried every frame;
        // only onClose clears it.
        ac130$shadersReady = true;

        ac130$postOverworld = ac130$loadShader(new ResourceLocation("ac130", "shaders/post/thermal.json"));
        ac130$postNether = ac130$loadShader(new ResourceLocation("ac130", "shaders/post/thermal_nether.json"));
    }

    /**
     * Returns a chain sized to the window, or null after logging the error; callers must handle
     * null.
     */
    @Unique
    private PostChain ac130$loadShader(ResourceLocation loc)
    {
        try
        {
            PostChain pc = new PostChain(
                    f_109059_.m_91097_(),
                    f_109059_.m_91098_(),
                    f_109059_.m_91385_(),
                    loc);
            pc.m_110025_(
                    f_109059_.m_91268_().m_85441_(),
                    f_109059_.m_91268_().m_85442_());
            return pc;
        }
        catch (Exception e)
        {
            AC130Mod.LOGGER.error("[AC130] 后处理着色器加载失败: {}", loc, e);
            return null;
        }
    }

    // ================= 冲击波 =================

    /**
     * 按当前主渲染目标确保冲击波 PostChain 是最新的。这张链绑定到建链时的主渲染目标，
     * 目标或尺寸一变就拆掉重建；重建过于频繁或连续失败就永久关掉冲击波。
     */
    @Unique
    private boolean ac130$ensureShockChain()
    {
        TextureManager tm = f_109059_.m_91097_();
        RenderTarget mainRt = f_109059_.m_91385_();
        if (mainRt == null) return false;
        // The cached chain is reused only if it exists, is bound to this very target object and
        // that target's width and height still match.
        if (ac130$postShock != null && ac130$shockBoundTo == mainRt
                && ac130$shockW == mainRt.f_83915_ && ac130$shockH == mainRt.f_83916_)
            return true;

        // Any stale chain is closed before a new one is built, so two are never held at once.
        ac130$dropShockChain();

        // 重建次数有上限，超过就关闭冲击波
        if (++ac130$shockRebuilds > 30)
        {
            ac130$shockBroken = true;
            AC130Mod.LOGGER.warn("[AC130] 主渲染目标反复变化，冲击波效果已关闭（多半是光影包不兼容）。");
            return false;
        }
        try
        {
            ac130$postShock = new PostChain(tm, f_109059_.m_91098_(), mainRt,
                    new ResourceLocation("ac130", "shaders/post/shockwave.json"));
            ac130$postShock.m_110025_(mainRt.f_83915_, mainRt.f_83916_);
            ac130$shockBoundTo = mainRt;
            ac130$shockW = mainRt.f_83915_;
            ac130$shockH = mainRt.f_83916_;
            return true;
        }
        catch (Exception e)
        {
            ac130$postShock = null;
            // Build failures share the counter with apply failures, so three in a row from either
            // source disable the effect.
            if (++ac130$shockFails >= 3)
            {
                ac130$shockBroken = true;
                AC130Mod.LOGGER.error("[AC130] 冲击波着色器加载失败，本次游戏内已关闭该效果。", e);
            }
            return false;
        }
    }

    @Unique
    private void ac130$dropShockChain()
    {
        if (ac130$postShock != null)
        {
            // Errors from close are swallowed so the fields below are still cleared.
            try { ac130$postShock.close(); } catch (Throwable ignored) {}
        }
        ac130$postShock = null;
        ac130$shockBoundTo = null;
        ac130$shockW = 0;
        ac130$shockH = 0;
    }

    /** 把爆炸标记写进冲击波链的 uniform 并执行，最后绑定回主渲染目标。 */
    @Unique
    private void ac130$applyShockwave(float partialTick)
    {
        // Cheap checks come first, so no markers are built when the effect is off, there are no
        // smoke entries, or the pipeline has been replaced.
        if (ac130$shockBroken || !ConfigHolder.isShockwaveEnabled()
                || SmokeSystem.isEmpty() || ShaderSuspender.isPipelineReplaced()) return;
        try
        {
            int mark = SmokeSystem.buildMarkers(partialTick);
            // A count of zero or less means nothing to draw, and then the chain is not even built.
            if (mark <= 0) return;
            if (!ac130$ensureShockChain()) return;

            // Each of the 4 blasts takes 12 floats, split into A, B and C vec4s; for blast 2 the
            // offset is 24, so BlastA2 gets m[24..27], BlastB2 m[28..31] and BlastC2 m[32..35].
            float[] m = SmokeSystem.getMarkerData();
            for (PostPass pass : ((PostChainAccessor) ac130$postShock).ac130$getPasses())
            {
                EffectInstance ei = pass.m_110074_();
                ei.m_108960_("InvViewProj").m_5679_(SmokeSystem.getViewMatrix());
                for (int i = 0; i < 4; i++)
                {
                    int o = i * 12;
                    ei.m_108960_("BlastA" + i).m_5805_(m[o], m[o+1], m[o+2], m[o+3]);
                    ei.m_108960_("BlastB" + i).m_5805_(m[o+4], m[o+5], m[o+6], m[o+7]);
                    ei.m_108960_("BlastC" + i).m_5805_(m[o+8], m[o+9], m[o+10], m[o+11]);
                }
            }
            ac130$postShock.m_110023_(partialTick);
            // The main target is rebound after the chain runs, so later drawing goes to the screen
            // target again.
            f_109059_.m_91385_().m_83947_(false);
            ac130$shockFails = 0;
        }
        catch (Throwable t)
        {
            // 连续失败计数，达到 3 次后关闭该效果
            if (++ac130$shockFails >= 3)
            {
                ac130$shockBroken = true;
                AC130Mod.LOGGER.error("[AC130] 冲击波折射连续出错，本次游戏内已关闭该效果。", t);
            }
            // The chain is dropped after an error so the next frame rebuilds it from scratch; that
            // rebuild also counts toward the limit of 30.
            ac130$dropShockChain();
            try { f_109059_.m_91385_().m_83947_(false); } catch (Throwable ignored) {}
        }
    }

    // ================= 主入口 =================

    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void ac130$startLevel(float partialTick, long nanos, PoseStack pms, CallbackInfo ci)
    {
        Elmenix.ready = true;
        ThermalLayer.beginFrame();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void ac130$apply(float partialTick, long nanos, PoseStack pms, CallbackInfo ci)
    {
        boolean active = Elmenix.isViewActive();
        // Ticked every frame, whether or not the view is active.
        Elmenix.tick();

        // 冲击波不依赖热成像是否开启
        if (active)
        {
            ac130$ensureLoaded();
            ac130$frame++;
            // Wraps the frame count at 10000, so t stays in 0 to 9.999; frame 12345 gives 2345 ×
            // 0.001 = 2.345.
            float t = (ac130$frame % 10000) * 0.001f;

            // 下界用单独的后处理链
            boolean nether = f_109059_.f_91073_ != null
                    && f_109059_.f_91073_.m_46472_() == Level.f_46429_;
            PostChain pc = nether ? ac130$postNether : ac130$postOverworld;

            // A chain that failed to load is null, and then this frame gets no thermal pass.
            if (pc != null)
            {
                // 群系环境量
                float bt = BiomeLightSampler.getTemperature();
                float rs = BiomeLightSampler.getRain();
                float sy = BiomeLightSampler.getColdness();
                // A missing uniform throws, and the remaining uniforms for that frame are skipped;
                // the chain still runs.
                try
                {
                    for (PostPass pass : ((PostChainAccessor) pc).ac130$getPasses())
                    {
                        EffectInstance ei = pass.m_110074_();
                        ei.m_108960_("Time").m_5985_(t);
                        // 群系参数只给主世界链
                        if (!nether)
                        {
                            ei.m_108960_("BiomeTemp").m_5985_(bt);
                            ei.m_108960_("RainStrength").m_5985_(rs);
                            ei.m_108960_("Snowy").m_5985_(sy);
                        }
                    }
                }
                catch (Exception ignored) {}
                // The chain is processed with the partial tick, and then the main target is
                // rebound, in the same way as the shockwave.
                pc.m_110023_(partialTick);
                f_109059_.m_91385_().m_83947_(false);
            }
        }

        // 冲击波折射叠在热成像画面之后
        ac130$applyShockwave(partialTick);
        Elmenix.ready = false;
    }

    /** 屏幕尺寸变化时通知两条链；冲击波链丢弃，下一帧按新目标重建。 */
    @Inject(method = "resize", at = @At("TAIL"), require = 0)
    private void ac130$resize(int w, int h, CallbackInfo ci)
    {
        // The thermal chains are resized in place, while the shockwave chain is dropped because it
        // is tied to a target object.
        if (ac130$postOverworld != null) ac130$postOverworld.m_110025_(w, h);
        if (ac130$postNether    != null) ac130$postNether.m_110025_(w, h);
        ac130$dropShockChain();
    }

    /** 关闭时释放所有后处理链，下次使用时重新加载。 */
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void ac130$onClose(CallbackInfo ci)
    {
        if (ac130$postOverworld != null) { ac130$postOverworld.close(); ac130$postOverworld = null; }
        if (ac130$postNether    != null) { ac130$postNether.close();    ac130$postNether = null; }
        ac130$dropShockChain();
        // Clearing the flag lets ensureLoaded reload both chains the next time the view is active.
        ac130$shadersReady = false;
        ShaderSuspender.forceRestore();
    }
}
