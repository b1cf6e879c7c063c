package com.elmenix.ac130.client;

import com.elmenix.ac130.effects.CameraOverride;
import com.elmenix.ac130.effects.FadeTimer;
import com.elmenix.ac130.effects.FlareRenderer;
import com.elmenix.ac130.effects.Elmenix;
import com.elmenix.ac130.effects.ElmenixCamera;
import com.elmenix.ac130.effects.ElmenixEffects;
import com.elmenix.ac130.effects.ElmenixFlightPath;
import com.elmenix.ac130.effects.ElmenixModel;
import com.elmenix.ac130.effects.ElmenixModel2;
import com.elmenix.ac130.effects.HeatRenderer;
import com.elmenix.ac130.effects.HudRenderer;
import com.elmenix.ac130.effects.Keybinds;
import com.elmenix.ac130.effects.ReticleRenderer;
import com.elmenix.ac130.effects.RemoteItemUtil;
import com.elmenix.ac130.effects.ScanlineOverlay;
import com.elmenix.ac130.effects.SoundPlayer;
import com.elmenix.ac130.effects.SoundScheduler;
import com.elmenix.ac130.effects.ThermalVisionCompat;
import com.elmenix.ac130.effects.WeaponHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side event handlers for the elmenix: key handling, the elmenix
 * camera (view angles, zoom, locked movement and interaction), the strike
 * flight visuals, the sight HUD and the screen fades. Strike effects are
 * handed off to {@link ElmenixEffects}.
 */
@Mod.EventBusSubscriber(modid = "ac130", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientEvents {

    // ---- Elmenix model ------------------------------------------------------

    /** Lazily built on first render. */
    private static ElmenixModel model;

    /**
     * Built once, on the first call, and reused afterwards.
     */
    private static ElmenixModel getModel() {
        if (model == null) {
            model = new ElmenixModel(
                    Minecraft.m_91087_().m_167973_().m_171103_(ElmenixModel.LAYER_LOCATION));
        }
        return model;
    }

    private static final double unitScale = 1.0;

    /** Client tick. Drives the elmenix trail particles, camera, and effects. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the work below runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Without a level or player nothing below can run, and effects are cleared every tick
        // until a world loads.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Out of a world: drop the camera and free any client effects.
            if (ElmenixCamera.isActive()) {
                ElmenixCamera.stopCamera(mc);
            }
            ElmenixEffects.clearAll();
            return;
        }

        // Toggle the camera: only with no screen open, and only while it is
        // active or the player holds the remote.
        while (Keybinds.TOGGLE_KEY.m_90859_()) {
            // The press is still consumed, so presses made while a screen is open are discarded
            // rather than handled later.
            if (mc.f_91080_ != null) {
                continue;
            }
            // An active camera can always be toggled off; turning it on needs the remote in hand.
            if (ElmenixCamera.isActive()
                    || RemoteItemUtil.holdsRemote(mc.f_91074_)) {
                ElmenixCamera.toggleCamera(mc);
            }
        }

        // Hostile highlighting: toggled only while the sight is raised, and
        // never during the intro.
        while (Keybinds.HOSTILES_KEY.m_90859_()) {
            if (ElmenixCamera.isActive() && !ElmenixCamera.isIntro()) {
                HudRenderer.toggleHostiles();
            }
        }

        // Reload.
        while (Keybinds.RELOAD_KEY.m_90859_()) {
            ElmenixCamera.startReload();
        }

        // Thermal key: toggles the elmenix view while the sight is raised
        // (not during the intro), then reapplies the thermal vision compat.
        while (Keybinds.THERMAL_KEY.m_90859_()) {
            if (ElmenixCamera.isActive() && !ElmenixCamera.isIntro()) {
                Elmenix.toggleEnabled();
            }
            // Reapplied on every press, even when the toggle was refused.
            ThermalVisionCompat.reapply();
        }

        // Advance the strike flight.
        ElmenixFlightPath.tick();
        // Particles are placed at the flight positions just advanced.
        spawnTrailParticles(mc);

        // Step the camera and the fade (the fade detaches the view at its peak).
        ElmenixCamera.tick(mc);
        // The fade runs before the checks below. If it stops the camera at its peak, firing and
        // the sound player stop in this same tick.
        FadeTimer.tick(mc);

        // Holding the attack key fires the current weapon while the camera is
        // active and no screen is open.
        if (ElmenixCamera.isActive() && mc.f_91080_ == null
                && mc.f_91066_.f_92096_.m_90857_()) {
            ElmenixCamera.fireWeapon(mc);
        }

        // The sound player runs while the camera is active and is stopped
        // otherwise.
        if (ElmenixCamera.isActive()) {
            SoundPlayer.tick();
        } else {
            SoundPlayer.stopAll();
        }

        Elmenix.update();
        // Play scheduled sounds that are due, then tick the client effects.
        SoundScheduler.tick();
        ElmenixEffects.tick(mc);
    }

    /** Applies the elmenix camera's yaw, pitch and roll while it is active. */
    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        // Apply mouse look before reading the angles.
        ElmenixCamera.applyMouseLook(net.minecraft.client.Minecraft.m_91087_());
        float partial = (float) event.getPartialTick();
        event.setYaw(ElmenixCamera.getCameraYaw(partial));
        event.setPitch(ElmenixCamera.getCameraPitch(partial));
        event.setRoll(ElmenixCamera.getCameraRoll(partial));
    }

    /**
     * Spawns trail particles at each weapon position. Called each client tick;
     * spawns only while the strike is underway.
     */
    private static void spawnTrailParticles(net.minecraft.client.Minecraft mc) {
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null || !ElmenixFlightPath.isStrikePhase()) {
            return;
        }
        net.minecraft.util.RandomSource random = level.f_46441_;
        // Two jittered particles per weapon position, moving with the trail offset.
        for (int i = 0; i < ElmenixFlightPath.getWeaponCount(); i++) {
            Vec3 pos = ElmenixFlightPath.getWeaponPosition(i);
            Vec3 trail = ElmenixFlightPath.getTrailOffset();
            for (int p = 0; p < 2; p++) {
                // Jitter of up to ±0.3 blocks horizontally and ±0.2 vertically around a point one
                // block below the weapon. Particles move with the trail offset plus a 0.02 upward
                // drift.
                double sx = (random.m_188500_() - 0.5) * 0.6;
                double sy = (random.m_188500_() - 0.5) * 0.4;
                double sz = (random.m_188500_() - 0.5) * 0.6;
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                        pos.f_82479_ + sx, pos.f_82480_ - 1.0 + sy, pos.f_82481_ + sz,
                        trail.f_82479_, trail.f_82480_ + 0.02, trail.f_82481_);
            }
        }
    }

    /*
     * Short-range, light grey fog during the strike phase.
     */

    private static final float fogNear = 5.0f;
    private static final float fogFar = 55.0f;

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ElmenixFlightPath.isStrikePhase()) {
            return;
        }
        event.setNearPlaneDistance(fogNear);
        event.setFarPlaneDistance(fogFar);
        // Forge applies the new fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!ElmenixFlightPath.isStrikePhase()) {
            return;
        }
        event.setRed(0.82f);
        event.setGreen(0.85f);
        event.setBlue(0.90f);
    }

    /** Zooms the view by the camera's zoom factor while the camera is active. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        // A zoom factor of 4 turns a 70° field of view into 17.5°.
        event.setFOV(event.getFOV() / ElmenixCamera.getZoomFactor());
    }

    /** Hides the held first-person arm/item so the view is a clean elmenix camera. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        float partial = event.getPartialTick();

        // During the strike phase, draw the elmenix model at its flight position.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            Vec3 cam = event.getCamera().m_90583_();
            if (ElmenixFlightPath.isStrikePhase()) {
                renderElmenixModel(event.getPoseStack(), cam,
                        ElmenixFlightPath.getCenter(partial),
                        ElmenixFlightPath.getHeading(),
                        ElmenixFlightPath.getBankAmount(partial),
                        ElmenixFlightPath.getSpinAngle(partial));
            }
            // Returns early, since none of the later stage checks can match this stage.
            return;
        }
        // Heat haze after the translucent blocks.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            HeatRenderer.render(event.getPoseStack(), event.getCamera());
        }

        // After particles: hand the projection, the view matrix and the camera
        // position to the camera override, then render the effects.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            CameraOverride.activate(event.getProjectionMatrix(),
                event.getPoseStack().m_85850_().m_252922_(),
                net.minecraft.client.Minecraft.m_91087_()
                    .f_91063_.m_109153_().m_90583_());
            ElmenixEffects.render(event.getPoseStack(), event.getCamera(), partial);
        }
    }

    /**
     * Renders the elmenix model at a world position, turned to its heading
     * and rolled by its bank.
     */
    private static void renderElmenixModel(com.mojang.blaze3d.vertex.PoseStack poseStack,
            Vec3 camPos, Vec3 pos, float heading, float bank, float spinAngle) {
        poseStack.m_85836_();
        // The level pose stack is camera-relative, so the model is placed by its offset from the
        // camera.
        poseStack.m_85837_(pos.f_82479_ - camPos.f_82479_, pos.f_82480_ - camPos.f_82480_,
                pos.f_82481_ - camPos.f_82481_);
        // Yaw to the heading, then roll by the bank.
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-heading));
        // Applied after the yaw, so the roll turns about the already-headed model's axis.
        poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(-bank));

        MultiBufferSource.BufferSource buf =
                net.minecraft.client.Minecraft.m_91087_().m_91269_().m_110104_();
        // Block light 0, sky light 15: the model is drawn at full sky brightness whatever the
        // local light.
        int light = LightTexture.m_109885_(0, 15);
        // Prefer the loaded model; fall back to the built-in model when it is unavailable.
        ElmenixModel2 objModel = ElmenixModel2.get();
        if (objModel != null) {
            objModel.render(poseStack, buf, light);
        } else {
            // Scaled down and flipped.
            float unit = 0.25f;
            // Negative x and y flip the fallback model; only this path uses spinAngle.
            poseStack.m_85841_(-unit, -unit, unit);
            getModel().render(poseStack, buf, light, spinAngle);
        }
        // Draws the batched model now, before the pose is popped, instead of leaving it to a later
        // flush.
        buf.m_109911_();
        poseStack.m_85849_();
    }

    /** Hides vanilla's crosshair while the camera is active. */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        // Only the vanilla crosshair is cancelled; other overlays still draw.
        if (ElmenixCamera.isActive() && event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()) {
            event.setCanceled(true);
        }
    }

    /** Draws the elmenix GUI / overlay. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();

        FlareRenderer.render(g, event.getPartialTick());

        // The sight overlay stays hidden during the intro.
        if (ElmenixCamera.isActive() && !ElmenixCamera.isIntro()) {
            // Sight overlay: reticle, weapon HUD and scanlines.
            ReticleRenderer.render(g, ElmenixCamera.getWeaponMode());
            WeaponHud.renderHud(g, mc);
            ScanlineOverlay.render(g);
        }

        // Full-screen black fade, the stronger of the flight fade and the
        // fade timer, drawn over everything.
        float fade = Math.max(ElmenixFlightPath.getFadeAlpha(event.getPartialTick()),
                FadeTimer.getAlpha(event.getPartialTick()));
        // Near-zero fades are skipped instead of drawing an invisible full-screen quad.
        if (fade > 0.002f) {
            // Alpha goes in the top byte with black colour bits: fade 0.5 gives 127, i.e.
            // 0x7F000000.
            int a = (int) (Math.min(1f, fade) * 255) << 24;
            g.m_280509_(0, 0, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), a);
        }
    }

    /**
     * Locks player movement while the camera is active: any movement, jump
     * or sneak input is zeroed out.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        Input input = event.getInput();
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
    }

    /**
     * Cancels interaction key presses while the camera is active, without
     * swinging the hand.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * Scroll-wheel mode switching while the camera is active: wheel up steps
     * to the previous mode, wheel down to the next. The scroll is consumed.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!ElmenixCamera.isActive()) {
            return;
        }
        // A zero delta switches nothing but is still consumed below.
        double dir = event.getScrollDelta();
        if (dir > 0) {
            ElmenixCamera.switchMode(-1);
        } else if (dir < 0) {
            ElmenixCamera.switchMode(1);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Preload the elmenix and missile models.
        ElmenixModel2.get();
        com.elmenix.ac130.effects.MissileModel.get();
    }

    /** Leaving the server: pull the camera and clear effects. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Called unconditionally here, unlike the tick path, which checks isActive first.
        ElmenixCamera.stopCamera(mc);
        ElmenixEffects.clearAll();
    }

}
