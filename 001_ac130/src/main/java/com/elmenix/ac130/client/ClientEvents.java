/*
 * Connects Forge client events to the mod's controllers. At the end of each client tick it reads
 * key presses and then advances the beacon, elmenix, shake, camera, view and screen state in a
 * fixed order. Viewport, render, HUD and input events then read that state to set camera angles,
 * field of view, fog and overlays, and to block movement, the hand, interaction keys and scrolling
 * while the elmenix is active. Login calls ModelOverride.get and ClientSetup.register, and logout
 * deactivates the elmenix and resets the screen state. The only state kept here is the lazily
 * built model renderer.
 */
package com.elmenix.ac130.client;

import com.elmenix.ac130.render.AfterTranslucentRenderer;
import com.elmenix.ac130.render.BeaconItemCheck;
import com.elmenix.ac130.render.BeaconState;
import com.elmenix.ac130.render.CameraController;
import com.elmenix.ac130.render.ClientSetup;
import com.elmenix.ac130.render.CompatChecker;
import com.elmenix.ac130.render.CrosshairHud;
import com.elmenix.ac130.render.ElmenixController;
import com.elmenix.ac130.render.ElmenixModelRenderer;
import com.elmenix.ac130.render.HudOverlay;
import com.elmenix.ac130.render.KeyBindings;
import com.elmenix.ac130.render.ModelOverride;
import com.elmenix.ac130.render.ParticleRenderer;
import com.elmenix.ac130.render.ScopeOverlay;
import com.elmenix.ac130.render.ScreenController;
import com.elmenix.ac130.render.ShakeController;
import com.elmenix.ac130.render.SoundHandler;
import com.elmenix.ac130.render.AltitudeOverlay;
import com.elmenix.ac130.render.ClientTicker;
import com.elmenix.ac130.render.ViewModeController;
import com.elmenix.ac130.render.ZoomController;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All client-side Forge event subscriptions for the AC-130 mod.
 */
@Mod.EventBusSubscriber(modid = "ac130", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientEvents {

    /**
     * Created on the first call to getElmenixModel rather than at class load, and reused after
     * that.
     */
    private static ElmenixModelRenderer elmenixModel;

    /**
     * Builds the renderer from the ElmenixModelRenderer.LAYER part on the first call. Only the
     * fallback branch of renderBeacon calls this, so no model is built while ModelOverride.get
     * returns a value.
     */
    private static ElmenixModelRenderer getElmenixModel() {
        if (elmenixModel == null) {
            elmenixModel = new ElmenixModelRenderer(
                    Minecraft.m_91087_().m_167973_().m_171103_(ElmenixModelRenderer.LAYER));
        }
        return elmenixModel;
    }

    /**
     * Subtracted from each beam's y when particles spawn, so they start one block below the beam
     * position.
     */
    private static final double particleYOffset = 1.0D;
    /**
     * This and fogFarDistance take effect only while BeaconState is active.
     */
    private static final float fogNearDistance = 5.0F;
    private static final float fogFarDistance = 55.0F;

    // ---- Tick ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Forge fires this event in both a START and an END phase each tick, so the check keeps
        // the work to one run per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // If either f_91073_ or f_91074_ is null, an active elmenix is shut down and the screen
        // state is cleared. Nothing below runs in that case.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (ElmenixController.isActive()) {
                ElmenixController.deactivate(mc);
            }
            ScreenController.reset();
            return;
        }

        // Key presses
        while (KeyBindings.openElmenix.m_90859_()) {
            // Opening needs f_91080_ to be null and either an active elmenix or a held beacon.
            // activate is also called when the elmenix is already active.
            if (mc.f_91080_ == null
                    && (ElmenixController.isActive() || BeaconItemCheck.holdsBeacon(mc.f_91074_))) {
                ElmenixController.activate(mc);
            }
        }
        // Each while loop repeats for as long as m_90859_ returns true, so every true result gets
        // its own pass through the body.
        while (KeyBindings.zoomStep.m_90859_()) {
            if (ElmenixController.isActive() && !ElmenixController.isInScope()) {
                ZoomController.step();
            }
        }
        // Unlike zoom and view switching, mode cycling is not checked against the active or scope
        // state.
        while (KeyBindings.cycleMode.m_90859_()) {
            ElmenixController.cycleMode();
        }
        while (KeyBindings.switchView.m_90859_()) {
            if (ElmenixController.isActive() && !ElmenixController.isInScope()) {
                ViewModeController.toggleControl();
            }
            // The sound plays on every press, even when toggleControl is skipped.
            SoundHandler.playSwitchSound();
        }

        // Order matters here. BeaconState ticks before its particles spawn, and
        // ElmenixController.tick runs before canExit is checked.
        BeaconState.tick();
        spawnBeaconParticles(mc);
        ElmenixController.tick(mc);
        ShakeController.tick(mc);

        if (ElmenixController.isActive() && ElmenixController.canExit()) {
            ElmenixController.exit(mc);
        }
        // This runs after the exit check, so the camera is reset in the same tick the elmenix
        // exits.
        if (ElmenixController.isActive()) {
            CameraController.tick();
        } else {
            CameraController.reset();
        }
        // These three run on every tick that has both f_91073_ and f_91074_, whether or not the
        // elmenix is active.
        ViewModeController.update();
        ClientTicker.tick();
        ScreenController.update(mc);
    }

    // ---- Camera / FOV ----

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!ElmenixController.isActive()) return;
        // The controller's camera is updated before the angles are read, so the yaw, pitch and
        // roll below come from this frame's update.
        ElmenixController.updateCamera(Minecraft.m_91087_());

        float pt = (float) event.getPartialTick();
        event.setYaw(ElmenixController.getYaw(pt));
        event.setPitch(ElmenixController.getPitch(pt));
        event.setRoll(ElmenixController.getRoll(pt));
    }

    // ---- Beacon particles ----

    private static void spawnBeaconParticles(Minecraft mc) {
        if (mc.f_91073_ == null || !BeaconState.isActive()) return;
        RandomSource rng = mc.f_91073_.f_46441_;
        // Each beam gets two particles per tick. Their offsets lie within ±0.3 on x and z and ±0.2
        // on y; a random value of 0.9 gives (0.9 − 0.5) × 0.6 = 0.24. The beam velocity is reused
        // with 0.02 added upward.
        for (int i = 0; i < BeaconState.getBeamCount(); i++) {
            Vec3 beamPos = BeaconState.getBeamPos(i);
            Vec3 vel = BeaconState.getBeamVelocity();
            for (int j = 0; j < 2; j++) {
                double ox = (rng.m_188500_() - 0.5D) * 0.6D;
                double oy = (rng.m_188500_() - 0.5D) * 0.4D;
                double oz = (rng.m_188500_() - 0.5D) * 0.6D;
                mc.f_91073_.m_7106_(ParticleTypes.f_123755_,
                        beamPos.f_82479_ + ox,
                        beamPos.f_82480_ - particleYOffset + oy,
                        beamPos.f_82481_ + oz,
                        vel.f_82479_, vel.f_82480_ + 0.02D, vel.f_82481_);
            }
        }
    }

    // ---- Fog ----

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!BeaconState.isActive()) return;
        event.setNearPlaneDistance(fogNearDistance);
        event.setFarPlaneDistance(fogFarDistance);
        // Forge applies the changed near and far distances only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!BeaconState.isActive()) return;
        // The fog colour is given as floats from 0 to 1, and the event's own colour is left alone
        // while the beacon is inactive.
        event.setRed(0.82F);
        event.setGreen(0.85F);
        event.setBlue(0.9F);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!ElmenixController.isActive()) return;
        // The FOV is divided by the zoom factor. A 70-degree view with a factor of 4 becomes 17.5
        // degrees, and any factor above 1 narrows the view.
        event.setFOV(event.getFOV() / ElmenixController.getZoomFactor());
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (ElmenixController.isActive()) event.setCanceled(true);
    }

    // ---- World rendering ----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        float pt = event.getPartialTick();
        // The beacon is drawn only at AFTER_ENTITIES, and the early return keeps this stage out of
        // the checks below.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            Camera camera = event.getCamera();
            Vec3 camPos = camera.m_90583_();
            if (BeaconState.isActive()) {
                // Position, pitch and scale are interpolated by partial tick, but yaw is not.
                renderBeacon(event.getPoseStack(), camPos, BeaconState.getBeamPos(pt),
                        BeaconState.getBeamYaw(), BeaconState.getBeamPitch(pt), BeaconState.getBeamScale(pt));
            }
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            AfterTranslucentRenderer.render(event.getPoseStack(), event.getCamera());
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            ParticleRenderer.render(event.getProjectionMatrix(),
                    event.getPoseStack().m_85850_().m_252922_(),
                    Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
        }
        // When getBeaconStage returns AFTER_PARTICLES, both the particle renderer and the screen
        // render in the same stage, particles first.
        if (event.getStage() == getBeaconStage()) {
            ScreenController.render(getCameraStack(event), event.getCamera(), pt);
        }
    }

    private static PoseStack getCameraStack(RenderLevelStageEvent event) {
        // For stages other than AFTER_LEVEL the event's own stack is used. At AFTER_LEVEL a fresh
        // stack is rotated by the camera's m_90589_ angle and then by m_90590_ plus 180 degrees.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return event.getPoseStack();
        }
        Camera camera = event.getCamera();
        PoseStack stack = new PoseStack();
        stack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        stack.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        return stack;
    }

    private static RenderLevelStageEvent.Stage getBeaconStage() {
        boolean legacy = false;
        // Any Throwable from the compatibility check, linkage errors included, leaves legacy
        // false, which selects AFTER_PARTICLES. This runs on every render stage event.
        try {
            legacy = CompatChecker.isLegacyEventApi();
        } catch (Throwable ignored) {
        }
        return legacy ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_PARTICLES;
    }

    private static void renderBeacon(PoseStack poseStack, Vec3 camPos, Vec3 beaconPos,
                                     float beaconYaw, float beaconPitch, float beaconScale) {
        // The push here pairs with the pop at the end, so the translation, rotations and scale
        // stay inside this call.
        poseStack.m_85836_();
        // The offset is taken from the camera position, because the event's pose stack draws
        // relative to the camera.
        poseStack.m_85837_(
                beaconPos.f_82479_ - camPos.f_82479_,
                beaconPos.f_82480_ - camPos.f_82480_,
                beaconPos.f_82481_ - camPos.f_82481_);
        // Yaw is applied before pitch, and both are negated.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-beaconYaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-beaconPitch));

        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
        // The packed light is a constant, so the model's brightness does not change with where the
        // beacon stands.
        int packedLight = LightTexture.m_109885_(0, 15);

        ModelOverride modelOverride = ModelOverride.get();
        if (modelOverride != null) {
            modelOverride.render(poseStack, bufferSource, packedLight);
        } else {
            float scale = 0.25F;
            // The negative x and y factors flip the model on those axes at quarter size. The
            // override branch gets neither this scale nor beaconScale.
            poseStack.m_85841_(-scale, -scale, scale);
            getElmenixModel().render(poseStack, bufferSource, packedLight, beaconScale);
        }

        bufferSource.m_109911_();
        poseStack.m_85849_();
    }

    // ---- HUD rendering ----

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        // Only the vanilla crosshair overlay is cancelled; CrosshairHud draws its own while out of
        // scope.
        if (ElmenixController.isActive()
                && event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics guiGraphics = event.getGuiGraphics();

        HudOverlay.render(guiGraphics, event.getPartialTick());

        if (ElmenixController.isActive()) {
            if (!ElmenixController.isInScope()) {
                AltitudeOverlay.render(guiGraphics, ElmenixController.getAltitude());
                ScopeOverlay.render(guiGraphics, mc);
                CrosshairHud.render(guiGraphics);
            }
        }

        // The darker of the two fades wins. At or below 0.002 nothing is drawn.
        float fade = Math.max(BeaconState.getFadeAmount(event.getPartialTick()),
                ShakeController.getFadeAmount(event.getPartialTick()));
        if (fade > 0.002F) {
            // Only the alpha byte is set, so the fill is black. A fade of 0.5 gives alpha 127,
            // shifted into the top byte, over the whole window.
            int alpha = (int) (Math.min(1.0F, fade) * 255.0F) << 24;
            guiGraphics.m_280509_(0, 0,
                    mc.m_91268_().m_85445_(),
                    mc.m_91268_().m_85446_(), alpha);
        }
    }

    // ---- Input suppression ----

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!ElmenixController.isActive()) return;
        Input input = event.getInput();
        // Every input flag and both axes are cleared, so the player does not move while the
        // elmenix is active.
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
        // Both movement axes are set to zero along with the flags.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
    }

    @SubscribeEvent
    public static void onBeaconRightClick(PlayerInteractEvent.RightClickItem event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own clicks count, only with no screen open, and only when the
        // elmenix is not already active.
        if (event.getEntity() != mc.f_91074_ || mc.f_91080_ != null) return;
        if (ElmenixController.isActive()) return;
        // Clicks with any item that isBeacon rejects pass through untouched.
        if (!BeaconItemCheck.isBeacon(event.getItemStack())) return;

        ElmenixController.activate(mc);
        // Cancelling with SUCCESS stops the normal item use once the elmenix opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ElmenixController.isActive()) return;
        // While active, interaction key presses are cancelled and the hand does not swing.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (ElmenixController.isActive()) {
            double delta = event.getScrollDelta();
            // Scrolling up passes -1 and scrolling down passes +1. A zero delta zooms nothing but
            // is still cancelled while active.
            if (delta > 0.0D) {
                ElmenixController.scrollZoom(-1);
            } else if (delta < 0.0D) {
                ElmenixController.scrollZoom(1);
            }
            event.setCanceled(true);
        }
    }

    // ---- Connection ----

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The return value is discarded; renderBeacon calls ModelOverride.get again on each frame.
        ModelOverride.get();
        ClientSetup.register();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Unlike the tick path, deactivate runs here without first checking isActive.
        ElmenixController.deactivate(Minecraft.m_91087_());
        ScreenController.reset();
    }
}
