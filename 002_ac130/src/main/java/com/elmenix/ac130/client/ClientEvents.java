/*
 * Drives the client side of the gunship view by reacting to NeoForge game-bus events. Each client
 * tick reads the four key bindings, then advances CameraPath, smoke, the camera controller,
 * ScreenFade, weapon fire, sounds, thermal mode and ballistic effects in a fixed order. While
 * Ac130CameraController is active, the viewport, FOV, hand, crosshair, movement, interaction and
 * scroll handlers hand control to it. While CameraPath holds steady, fog is tightened and the
 * aircraft model is drawn. The GUI handler layers flares, the HUD and a black fade taken from both
 * CameraPath and ScreenFade, and logout tears the view down and restores the local config.
 */
package com.elmenix.ac130.client;

import com.elmenix.ac130.AC130Mod;
import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.BallisticEffects;
import com.elmenix.ac130.core.CameraPath;
import com.elmenix.ac130.core.FlareRenderer;
import com.elmenix.ac130.core.ElmenixConfig;
import com.elmenix.ac130.core.ElmenixItemHelper;
import com.elmenix.ac130.core.ElmenixModel;
import com.elmenix.ac130.core.ElmenixModel2;
import com.elmenix.ac130.core.HighlightRenderer;
import com.elmenix.ac130.core.IrisPipelineSuspender;
import com.elmenix.ac130.core.KeyBindings;
import com.elmenix.ac130.core.MissileModel;
import com.elmenix.ac130.core.RenderContext;
import com.elmenix.ac130.core.ReticleHud;
import com.elmenix.ac130.core.ScreenFade;
import com.elmenix.ac130.core.SoundEffects;
import com.elmenix.ac130.core.SoundScheduler;
import com.elmenix.ac130.core.StaticNoise;
import com.elmenix.ac130.core.ThermalMode;
import com.elmenix.ac130.core.ThermalVisionCompat;
import com.elmenix.ac130.core.WeaponHud;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "ac130", value = Dist.CLIENT)
public class ClientEvents {
    /**
     * Lazily baked fallback model, built once on first use and then reused for the rest of the
     * session.
     */
    private static ElmenixModel model;

    /**
     * Bakes ElmenixModel.layerLocation from the entity model set, so it works only after
     * ClientModEvents has registered that layer definition.
     */
    private static ElmenixModel getModel() {
        if (model == null) {
            var mc = Minecraft.getInstance();
            var entityModels = mc.getEntityModels();
            var layer = entityModels.bakeLayer(ElmenixModel.layerLocation);
            model = new ElmenixModel(layer);
        }
        return model;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Outside a world the view is dropped and effects are cleared every tick, and key presses
        // stay queued until a level and a player exist.
        if (mc.level == null || mc.player == null) {
            if (Ac130CameraController.isActive()) Ac130CameraController.deactivate(mc);
            // 不在世界中时清理弹道效果。
            BallisticEffects.clear();
            return;
        }

        // Each loop drains every queued click. A click made while a screen is open is still
        // consumed, just ignored, so it does not fire once the screen closes.
        while (KeyBindings.toggleKey.consumeClick()) {
            if (mc.screen != null) continue;
            // 已激活时无论手持什么，切换键都能退出。
            if (Ac130CameraController.isActive() || ElmenixItemHelper.isHoldingElmenix(mc.player)) {
                Ac130CameraController.toggle(mc);
            }
        }

        while (KeyBindings.hostilesKey.consumeClick()) {
            // Hostile markers toggle only while the view is active and attached; presses at other
            // times are consumed and dropped.
            if (Ac130CameraController.isActive() && !Ac130CameraController.isDetached()) {
                MarkerHud.toggleHostilesVisible();
            }
        }

        while (KeyBindings.reloadKey.consumeClick()) Ac130CameraController.startReload();

        // enforceOffMode runs on every press, even when the view is inactive or detached and the
        // toggle itself is skipped.
        while (KeyBindings.thermalKey.consumeClick()) {
            if (Ac130CameraController.isActive() && !Ac130CameraController.isDetached()) {
                ThermalMode.toggle();
            }
            ThermalVisionCompat.enforceOffMode();
        }

        // The order matters here. The path advances before smoke reads its mount positions, and
        // ScreenFade.tick may deactivate the controller, so the firing and sound checks below see
        // that tick's final state.
        CameraPath.tick();
        spawnSmoke(mc);
        Ac130CameraController.tick(mc);
        ScreenFade.tick(mc);

        if (Ac130CameraController.isActive() && Ac130CameraController.isFiring()) {
            Ac130CameraController.fireWeapon(mc);
        }

        // Sounds are stopped on every tick that the view is off, not only on the transition.
        if (Ac130CameraController.isActive()) SoundEffects.tick();
        else SoundEffects.stopAll();

        ThermalMode.update();
        SoundScheduler.tick();

        BallisticEffects.tick(mc);
    }

    // 激活时由控制器接管相机的偏航、俯仰与滚转。
    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!Ac130CameraController.isActive()) return;
        var mc = Minecraft.getInstance();
        // Mouse look is applied once per frame here, before the angles are read at this frame's
        // partial tick. getCameraX supplies the yaw, getCameraY the pitch, and the sway becomes
        // roll.
        Ac130CameraController.applyLookInput(mc);
        float pt = (float) event.getPartialTick();
        event.setYaw(Ac130CameraController.getCameraX(pt));
        event.setPitch(Ac130CameraController.getCameraY(pt));
        event.setRoll(Ac130CameraController.getCameraSway(pt));
    }

    /**
     * Spawns two LARGE_SMOKE particles per mount per tick, jittered within ±0.3 blocks
     * horizontally and ±0.2 vertically around a point one block below the mount. They drift along
     * the behind offset with an extra 0.02 upward.
     */
    private static void spawnSmoke(Minecraft mc) {
        if (mc.level == null || !CameraPath.isHoldingSteady()) return;
        var random = mc.level.random;
        for (int mount = 0; mount < CameraPath.getMountCount(); ++mount) {
            Vec3 pos = CameraPath.getMountPosition(mount);
            Vec3 dir = CameraPath.getBehindOffset();
            for (int i = 0; i < 2; ++i) {
                double dx = (random.nextDouble() - 0.5) * 0.6;
                double dy = (random.nextDouble() - 0.5) * 0.4;
                double dz = (random.nextDouble() - 0.5) * 0.6;
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE,
                        pos.x + dx, pos.y - 1.0 + dy, pos.z + dz,
                        dir.x, dir.y + 0.02, dir.z);
            }
        }
    }

    // CameraPath 保持稳定时把雾距收紧到 5–55 格。
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!CameraPath.isHoldingSteady()) return;
        event.setNearPlaneDistance(5.0f);
        event.setFarPlaneDistance(55.0f);
        // Cancelling is what makes NeoForge apply the new near and far distances; without it the
        // values set above are discarded.
        event.setCanceled(true);
    }

    // 同时把雾色改为偏冷的浅灰。
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!CameraPath.isHoldingSteady()) return;
        event.setRed(0.82f);
        event.setGreen(0.85f);
        event.setBlue(0.90f);
    }

    // 激活时按缩放倍率收窄视野。
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!Ac130CameraController.isActive()) return;
        // Dividing by the zoom scale narrows the view, e.g. a 70° FOV at scale 2 becomes 35°.
        event.setFOV(event.getFOV() / Ac130CameraController.getZoomScale());
    }

    // 激活时隐藏第一人称手臂。
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (!Ac130CameraController.isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // The aircraft is drawn at AFTER_ENTITIES and the handler returns, so none of the later
        // stage checks run for this stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            var cam = event.getCamera().getPosition();
            if (CameraPath.isHoldingSteady()) {
                Vec3 lerpedPos = CameraPath.lerpPosition(pt);
                float lerpedSway = CameraPath.getLerpedSway(pt);
                float lerpedSpin = CameraPath.getSpinAngle(pt);
                float yaw = CameraPath.getYawDegrees();
                renderElmenix(event.getPoseStack(), cam, lerpedPos, yaw, lerpedSway, lerpedSpin);
            }
            return;
        }

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            HighlightRenderer.render(event.getPoseStack(), event.getCamera());
        }

        // 记录本帧的投影矩阵、模型视图矩阵与相机位置。
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // This runs before the overlay check in the same event, so when the overlay stage is
            // AFTER_PARTICLES the matrices are already recorded for this frame.
            RenderContext.begin(event.getProjectionMatrix(), event.getModelViewMatrix(),
                    mc.gameRenderer.getMainCamera().getPosition());
        }

        // 弹道效果：启用光影包时在 AFTER_LEVEL 绘制，否则在 AFTER_PARTICLES。
        if (event.getStage() == getOverlayStage()) {
            BallisticEffects.render(getStagePoseStack(event), event.getCamera(), pt);
        }
    }

    private static PoseStack getStagePoseStack(RenderLevelStageEvent event) {
        // AFTER_LEVEL 阶段按相机朝向自建只含旋转的 PoseStack。
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Every stage other than AFTER_LEVEL reuses the event's own pose stack unchanged.
            return event.getPoseStack();
        }
        var camera = event.getCamera();
        var pose = new PoseStack();
        pose.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
        pose.mulPose(Axis.YP.rotationDegrees(camera.getYRot() + 180.0f));
        return pose;
    }

    /**
     * Evaluated for each stage event, so the shader-pack check runs several times per frame.
     */
    private static RenderLevelStageEvent.Stage getOverlayStage() {
        boolean shaderActive = false;
        try {
            // 检测失败时按未启用光影包处理。
            shaderActive = IrisPipelineSuspender.isShaderPackActive();
        } catch (Throwable ignored) {
        }
        if (shaderActive) return RenderLevelStageEvent.Stage.AFTER_LEVEL;
        return RenderLevelStageEvent.Stage.AFTER_PARTICLES;
    }

    /**
     * 在插值位置绘制机体模型，位置相对相机。
     */
    private static void renderElmenix(PoseStack poseStack, Vec3 camPos, Vec3 gunPos,
                                       float yaw, float sway, float spinAngle) {
        poseStack.pushPose();

        // Translating by gunPos minus camPos makes the pose camera-relative, the same space as the
        // level-stage pose stack.
        poseStack.translate(gunPos.x - camPos.x, gunPos.y - camPos.y, gunPos.z - camPos.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-sway));

        var mc = Minecraft.getInstance();
        var buffer = mc.renderBuffers().bufferSource();
        // Packs block light 0 and sky light 15, so the model is lit as if under open sky whatever
        // its surroundings.
        int packedLight = LightTexture.pack(0, 15);

        var model2 = ElmenixModel2.getInstance();
        if (model2 != null) {
            model2.render(poseStack, buffer, packedLight);
        } else {
            // The fallback model is scaled to a quarter with X and Y negated, which flips it out
            // of model space. spinAngle is used only by this path.
            float scale = 0.25f;
            poseStack.scale(-scale, -scale, scale);
            getModel().render(poseStack, buffer, packedLight, spinAngle);
        }

        // Flushing before popPose draws the model with this pose instead of leaving it batched for
        // later.
        buffer.endBatch();
        poseStack.popPose();
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Pre event) {
        if (!Ac130CameraController.isActive()) return;
        // Only the vanilla crosshair layer is cancelled; every other GUI layer still renders.
        if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var g = event.getGuiGraphics();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Flares are drawn every frame, active or not, while the reticle, weapon HUD and static
        // are drawn only while attached.
        FlareRenderer.render(g, pt);

        if (Ac130CameraController.isActive() && !Ac130CameraController.isDetached()) {
            ReticleHud.render(g, Ac130CameraController.getViewMode());
            WeaponHud.render(g, mc);
            StaticNoise.render(g);
        }

        // 黑幕遮罩，取两种淡入淡出中较深者。
        float alpha = Math.max(CameraPath.getFadeAlpha(pt), ScreenFade.getAlpha(pt));
        if (alpha > 0.002f) {
            // For example, alpha 0.5 gives a = 127 and color 0x7F000000, a translucent black.
            // Values at or under 0.002 skip the fill, and min clamps anything above 1.
            int a = (int) (Math.min(1f, alpha) * 255f);
            int color = a << 24;
            g.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), color);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!Ac130CameraController.isActive()) return;
        var input = event.getInput();
        // Every movement flag and impulse is cleared, so the player's body stays put while the
        // view is in use.
        input.up = false; input.down = false; input.left = false; input.right = false;
        input.jumping = false; input.shiftKeyDown = false;
        input.forwardImpulse = 0.0f; input.leftImpulse = 0.0f;
    }

    /** 手持对应物品右键时进入视角，并取消物品的正常使用。 */
    @SubscribeEvent
    public static void onBeaconRightClick(PlayerInteractEvent.RightClickItem event) {
        var mc = Minecraft.getInstance();
        // Reacts only to the local player outside menus, and only when the view is not already
        // active, so right-clicking never toggles the view off.
        if (event.getEntity() != mc.player || mc.screen != null) return;
        if (Ac130CameraController.isActive()) return;
        if (!ElmenixItemHelper.isElmenixItem(event.getItemStack())) return;
        Ac130CameraController.toggle(mc);
        event.setCanceled(true);
        // Cancelling with SUCCESS stops the item's normal use while reporting the interaction as
        // handled.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // 激活时屏蔽攻击、使用与选取按键。
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!Ac130CameraController.isActive()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (Ac130CameraController.isActive()) {
            double dy = event.getScrollDeltaY();
            // Scrolling up steps the mode back by one and scrolling down steps it forward. The
            // event is cancelled whenever the view is active, even for zero delta, so the hotbar
            // does not scroll.
            if (dy > 0) {
                Ac130CameraController.cycleMode(-1);
            } else if (dy < 0) {
                Ac130CameraController.cycleMode(1);
            }
            event.setCanceled(true);
        }
    }

    /** 登入时预加载模型。 */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Called only for its loading side effect; the returned instances are discarded.
        ElmenixModel2.getInstance();
        MissileModel.getInstance();
    }

    /** 登出时退出视角、清理弹道效果，并恢复本地配置。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Ac130CameraController.deactivate(Minecraft.getInstance());
        BallisticEffects.clear();
        // A null result means the pending config was applied; otherwise the message is logged as a
        // warning.
        String restoreError = ElmenixConfig.applyPendingReload();
        if (restoreError != null) {
            AC130Mod.LOGGER.warn("[AC130] \u6062\u590d\u672c\u5730\u914d\u7f6e\u5931\u8d25\uff1a{}", restoreError);
        }
    }
}
