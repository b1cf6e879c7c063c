/*
 * At the end of each renderLevel, a thermal post-processing chain chosen per dimension runs over
 * the main render target while thermal mode is active, followed by a shockwave refraction chain
 * whenever shockwaves exist. The HEAD hook sets ThermalMode.active and begins the
 * ThermalEntityLayer frame. The RETURN hook samples and ticks ThermalMode, runs the chains and
 * clears active on each normal return. Thermal chains load lazily and are resized with the window.
 * The shockwave chain is rebuilt whenever the main target or its size changes, with failure and
 * rebuild counters that can switch it off for the rest of the session.
 */
package com.elmenix.ac130.mixin;

import com.elmenix.ac130.AC130Mod;
import com.elmenix.ac130.core.ShockwaveRenderer;
import com.elmenix.ac130.core.ElmenixConfig;
import com.elmenix.ac130.core.WeatherTracker;
import com.elmenix.ac130.core.IrisPipelineSuspender;
import com.elmenix.ac130.core.ThermalEntityLayer;
import com.elmenix.ac130.core.ThermalMode;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 renderLevel 末尾套用热成像后处理链（主世界 / 下界各一份），
 * 之后再叠加冲击波折射后处理。
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * The vanilla Minecraft client held by GameRenderer, used for the resource manager, window,
     * main target and level.
     */
    @Shadow @Final Minecraft minecraft;

    /** 主世界 / 下界两份热成像后处理链。 */
    @Unique private PostChain ac130$postOverworld;
    @Unique private PostChain ac130$postNether;

    /**
     * This flag only records that loading was attempted; a chain may still be null afterwards.
     */
    @Unique private boolean ac130$shadersReady = false;
    /**
     * The frame counter advances only on thermal frames and drives the Time uniform.
     */
    @Unique private int ac130$frame = 0;

    /** 冲击波的 PostChain，按需创建。 */
    @Unique private PostChain ac130$postShock;
    /** 上次绑定的主渲染目标与尺寸，变化时重建。 */
    @Unique private Object ac130$shockBoundTo;
    /**
     * The width and height of the main target when the shockwave chain was built; zero means no
     * chain is bound.
     */
    @Unique private int ac130$shockW, ac130$shockH;
    /**
     * 冲击波着色器自毁开关：加载/渲染连续失败后自动停用并记录一次原因，
     * 不再每帧刷日志。
     */
    @Unique private boolean ac130$shockBroken = false;
    /**
     * Counts consecutive shockwave failures; a successful pass resets it to zero.
     */
    @Unique private int ac130$shockFails = 0;
    /**
     * 累计重建次数：主渲染目标反复变化超过 30 次就放弃冲击波效果。
     */
    @Unique private int ac130$shockRebuilds = 0;

    /** 首次使用时懒加载。 */
    @Unique
    private void ac130$ensureLoaded() {
        if (ac130$shadersReady) return;
        // The flag is set before loading, so a chain that fails stays null and is not retried
        // until close clears the flag.
        ac130$shadersReady = true;
        ac130$postOverworld = ac130$loadShader(ResourceLocation.fromNamespaceAndPath("ac130", "shaders/post/thermal.json"));
        ac130$postNether = ac130$loadShader(ResourceLocation.fromNamespaceAndPath("ac130", "shaders/post/thermal_nether.json"));
    }

    @Unique
    private PostChain ac130$loadShader(ResourceLocation id) {
        try {
            PostChain chain = new PostChain(
                    minecraft.getTextureManager(),
                    minecraft.getResourceManager(),
                    minecraft.getMainRenderTarget(),
                    id
            );
            // A new chain is sized to the window at once; later size changes reach it through the
            // resize hook.
            chain.resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            return chain;
        } catch (Exception e) {
            // Load errors are logged and turned into null, which ac130$apply handles by skipping
            // the thermal pass.
            AC130Mod.LOGGER.error("[AC130] 后处理着色器加载失败: {}", id, e);
            return null;
        }
    }

    /**
     * 确保冲击波链可用：主渲染目标或尺寸变了就重建。
     */
    @Unique
    private boolean ac130$ensureShockChain() {
        TextureManager tm = minecraft.getTextureManager();
        RenderTarget main = minecraft.getMainRenderTarget();
        // With no main target there is nothing to bind, so the method returns false without
        // counting a failure.
        if (main == null) return false;
        // The chain is reused only if it exists, is bound to the same main target object by
        // identity, and matches that target's current size.
        if (ac130$postShock != null
                && ac130$shockBoundTo == main
                && ac130$shockW == main.width
                && ac130$shockH == main.height) {
            return true;
        }
        // 目标对象在变：先释放旧链并记账；次数太多就永久关闭。
        ac130$dropShockChain();
        // The rebuild counter is reset only after a successful shockwave pass, so only rebuilds
        // with no successful frame in between add up.
        ac130$shockRebuilds++;
        // The 31st such rebuild switches the effect off for the session.
        if (ac130$shockRebuilds > 30) {
            ac130$shockBroken = true;
            AC130Mod.LOGGER.warn("[AC130] 主渲染目标反复变化，冲击波效果已关闭（多半是光影包不兼容）。");
            return false;
        }
        try {
            ac130$postShock = new PostChain(
                    tm,
                    minecraft.getResourceManager(),
                    main,
                    ResourceLocation.fromNamespaceAndPath("ac130", "shaders/post/shockwave.json")
            );
            // The chain is sized from the target's own width and height, which are the values
            // compared on later frames.
            ac130$postShock.resize(main.width, main.height);
            ac130$shockBoundTo = main;
            ac130$shockW = main.width;
            ac130$shockH = main.height;
            return true;
        } catch (Exception e) {
            ac130$postShock = null;
            // The first two construction failures just return false, so the build is tried again
            // next frame; the third sets shockBroken and logs once.
            ac130$shockFails++;
            // 连续三次失败则关闭该效果，不再每帧刷同样的堆栈。
            if (ac130$shockFails >= 3) {
                ac130$shockBroken = true;
                AC130Mod.LOGGER.error("[AC130] 冲击波着色器加载失败，本次游戏内已关闭该效果。", e);
            }
            return false;
        }
    }

    @Unique
    private void ac130$dropShockChain() {
        if (ac130$postShock != null) {
            // Errors while closing are swallowed; the fields are cleared anyway so the next call
            // rebuilds.
            try { ac130$postShock.close(); } catch (Throwable ignored) {}
        }
        ac130$postShock = null;
        ac130$shockBoundTo = null;
        // Zero sizes make the reuse check fail until a new chain is bound.
        ac130$shockW = ac130$shockH = 0;
    }

    @Unique
    private void ac130$runChain(PostChain chain, float partial) {
        // With blending and depth test off and depth writes disabled, the full-screen passes
        // overwrite color without touching the depth buffer.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.colorMask(true, true, true, true);

        try {
            chain.process(partial);
        } finally {
            // The finally block restores depth, blend, texture unit 0 and white shader color even
            // if a pass throws, then rebinds the main target with its viewport for the rest of the
            // frame.
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            minecraft.getMainRenderTarget().bindWrite(true);
        }
    }

    /** 有冲击波时链一遍 shockwave 后处理。 */
    @Unique
    private void ac130$applyShockwave(float partial) {
        // Checks run in this order: shockBroken, config, no waves (silently), then an active
        // shader pack. Each reason except an empty queue is reported through logMissing.
        if (ac130$shockBroken) {
            ShockwaveRenderer.logMissing("shockBroken=true（之前连续出错已自动关闭）");
            return;
        }
        if (!ElmenixConfig.isShockwaveEnabled()) {
            ShockwaveRenderer.logMissing("配置 render.shockwave = false");
            return;
        }
        if (ShockwaveRenderer.isEmpty()) return; // 静默跳过：没有冲击波

        if (IrisPipelineSuspender.isShaderPackActive()) {
            ShockwaveRenderer.logMissing("检测到光影包开启，本效果按设计跳过");
            return;
        }

        try {
            int count = ShockwaveRenderer.buildWaveData(partial);
            // With no waves to draw, no chain is built.
            if (count <= 0) return;

            if (!ac130$ensureShockChain()) {
                ShockwaveRenderer.logMissing("后处理链建不起来（看上面那条 ERROR）");
                return;
            }

            // 每帧写入 uniform：4 个波（每个 12 个 float）+ InvViewProj。
            float[] data = ShockwaveRenderer.getWaveData();
            // PostChainAccessor exposes the chain's passes, so every pass gets the same uniforms.
            for (PostPass pass : ((PostChainAccessor) ac130$postShock).ac130$getPasses()) {
                EffectInstance effect = pass.getEffect();
                effect.safeGetUniform("InvViewProj").set(ShockwaveRenderer.getInverseMatrix());
                for (int i = 0; i < 4; i++) {
                    // Wave i uses 12 floats starting at i * 12. For i = 2 that is floats 24 to 35:
                    // A takes 24 to 27, B 28 to 31 and C 32 to 35. The array must therefore hold
                    // at least 48 floats.
                    int at = i * 12;
                    effect.safeGetUniform("BlastA" + i).set(data[at], data[at + 1], data[at + 2], data[at + 3]);
                    effect.safeGetUniform("BlastB" + i).set(data[at + 4], data[at + 5], data[at + 6], data[at + 7]);
                    effect.safeGetUniform("BlastC" + i).set(data[at + 8], data[at + 9], data[at + 10], data[at + 11]);
                }
            }

            ac130$runChain(ac130$postShock, partial);
            // One successful pass resets both the failure and rebuild counters.
            ac130$shockFails = 0; // 成功一次就清空失败计数
            ac130$shockRebuilds = 0;
            ShockwaveRenderer.clearMissingLog(); // 恢复正常
        } catch (Throwable t) {
            // Any error in the pass counts toward the same three-strike limit used for
            // construction.
            ac130$shockFails++;
            if (ac130$shockFails >= 3) {
                ac130$shockBroken = true;
                AC130Mod.LOGGER.error("[AC130] 冲击波折射连续出错，本次游戏内已关闭该效果。", t);
            }
            // The chain is dropped so the next frame rebuilds it, and the main target is bound
            // again whatever target the failed pass left bound.
            ac130$dropShockChain();
            try { minecraft.getMainRenderTarget().bindWrite(true); } catch (Throwable ignored) {}
        }
    }

    /**
     * With require = 0, a missing injection target does not abort loading.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void ac130$startLevel(DeltaTracker partialTick, CallbackInfo ci) {
        // 标记本帧世界渲染开始。
        ThermalMode.active = true;
        // beginFrame is called once at the start of each renderLevel, before any entity is drawn.
        ThermalEntityLayer.beginFrame();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void ac130$apply(DeltaTracker partialTick, CallbackInfo ci) {
        float partial = partialTick.getGameTimeDeltaPartialTick(false);
        // 先记下本帧是否处于热成像模式，再推进 ThermalMode 状态。
        boolean wasActive = ThermalMode.isThermalActive();
        ThermalMode.tick();
        // When thermal mode is off, only the shockwave pass runs.
        if (!wasActive) {
            ac130$applyShockwave(partial);
            ThermalMode.active = false;
            return;
        }

        ac130$ensureLoaded();
        ac130$frame++;

        // Time cycles from 0 to 9.999 in 0.001 steps; frame 12345 gives 2345 * 0.001 = 2.345.
        float time = (ac130$frame % 10000) * 0.001f;
        // Only the Nether uses the second chain; every other dimension uses the overworld chain.
        boolean isNether = minecraft.level != null
                && minecraft.level.dimension() == Level.NETHER;
        PostChain chain = isNether ? ac130$postNether : ac130$postOverworld;

        // A chain that failed to load still lets the shockwave pass run.
        if (chain == null) {
            ac130$applyShockwave(partial);
            ThermalMode.active = false;
            return;
        }

        // 环境热源输入：生物群系温度 + 当前雨雪。
        float biomeTemp = WeatherTracker.getTemperature();
        float rain = WeatherTracker.getRain();
        float cold = WeatherTracker.getCold();

        // A uniform error is ignored, and the chain still runs with whatever values it holds.
        try {
            for (PostPass pass : ((PostChainAccessor) chain).ac130$getPasses()) {
                EffectInstance effect = pass.getEffect();
                effect.safeGetUniform("Time").set(time);
                // 仅主世界链设置环境天气 uniform。
                if (!isNether) {
                    effect.safeGetUniform("BiomeTemp").set(biomeTemp);
                    effect.safeGetUniform("RainStrength").set(rain);
                    effect.safeGetUniform("Snowy").set(cold);
                }
            }
        } catch (Exception ignored) {
        }

        // Thermal runs before the shockwave, so the refraction distorts the thermal image.
        ac130$runChain(chain, partial);
        // 冲击波折射追加在热成像合成之后。
        ac130$applyShockwave(partial);
        ThermalMode.active = false;
    }

    @Inject(method = "resize", at = @At("TAIL"), require = 0)
    private void ac130$resize(int width, int height, CallbackInfo ci) {
        // The thermal chains are resized in place; the shockwave chain is instead dropped and
        // rebuilt on its next use.
        if (ac130$postOverworld != null) ac130$postOverworld.resize(width, height);
        if (ac130$postNether != null) ac130$postNether.resize(width, height);
        // 冲击波链以主渲染目标为源，分辨率一变就整根重建。
        ac130$dropShockChain();
    }

    /**
     * 关闭时释放所有后处理链。
     */
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void ac130$onClose(CallbackInfo ci) {
        // Each chain is closed and nulled, so the lazy load can create fresh ones.
        if (ac130$postOverworld != null) {
            ac130$postOverworld.close();
            ac130$postOverworld = null;
        }
        if (ac130$postNether != null) {
            ac130$postNether.close();
            ac130$postNether = null;
        }
        ac130$dropShockChain();
        // 下次使用时重新懒加载。
        ac130$shadersReady = false;
        IrisPipelineSuspender.restoreFast();
    }
}
