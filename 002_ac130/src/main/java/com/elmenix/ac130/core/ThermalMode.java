/*
 * Switches thermal vision on and off from the camera state, with all state held in static fields.
 * update() compares the wanted state with the previous call's state and calls activate or
 * deactivate only when it changes. While active, it feeds the camera position to the heat and
 * weather trackers. Deactivation starts an 8-tick cooldown; tick() counts it down and tears the
 * effects down when it reaches zero. The glint strength option is saved when thermal turns on and
 * put back when the effects stop.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.mixin.ParticleEngineAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class ThermalMode {

    public static boolean active = false;

    private static boolean enabled = true;
    private static boolean rendering = false;
    /**
     * Ticks left after deactivation during which isThermalActive() still reports true; deactivate
     * sets it to 8.
     */
    private static int cooldownTicks = 0;
    /**
     * The shouldBeActive value from the previous update(), used to detect rising and falling
     * edges.
     */
    private static boolean wasActive = false;
    /**
     * Null means no original value is held; restoreGlint writes it back and clears it.
     */
    private static Double savedGlintStrength = null;

    private ThermalMode() {}

    public static void init() {
        IrisPipelineSuspender.init();
    }

    public static boolean isSupported() {
        return RendererDetector.isSupported();
    }

    public static boolean isThermalActive() {
        // The cooldown overrides every other condition, so thermal keeps reporting active for 8
        // ticks after the camera leaves.
        if (cooldownTicks > 0) return true;
        return isSupported() && enabled && Ac130CameraController.isActive() && !Ac130CameraController.isDetached();
    }

    public static boolean isRendering() {
        return rendering;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns false and leaves enabled untouched when unsupported; true means the flag was
     * flipped.
     */
    public static boolean toggle() {
        if (!isSupported()) return false;
        enabled = !enabled;
        return true;
    }

    public static void tick() {
        if (cooldownTicks > 0) {
            cooldownTicks--;
            // Only the step from 1 to 0 calls stopEffects, so teardown runs once per cooldown.
            if (cooldownTicks == 0) {
                stopEffects();
            }
        }

        IrisPipelineSuspender.validatePipeline();
    }

    private static void stopEffects() {
        HeatSourceTracker.clear();
        IrisPipelineSuspender.restoreShaderPack();
        restoreGlint();
    }

    private static void disableGlint() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null) return;
        // Saves only when nothing is held yet, so a second disable before a restore cannot record
        // the 0.0 it writes.
        if (savedGlintStrength == null) {
            savedGlintStrength = mc.options.glintStrength().get();
        }
        mc.options.glintStrength().set(0.0);
    }

    private static void restoreGlint() {
        if (savedGlintStrength != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.options != null) {
                mc.options.glintStrength().set(savedGlintStrength);
            }
            savedGlintStrength = null;
        }
    }

    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        boolean shouldBeActive = isSupported() && enabled && Ac130CameraController.isActive()
                && !Ac130CameraController.isDetached();

        if (shouldBeActive && !wasActive) {
            activate(mc);
        } else if (!shouldBeActive && wasActive) {
            deactivate(mc);
        }
        wasActive = shouldBeActive;

        if (shouldBeActive && mc.level != null) {
            BlockPos cameraPos = getCameraBlockPos(mc);
            HeatSourceTracker.tick(mc.level, cameraPos);
            WeatherTracker.update(cameraPos);
        }

        // Restores the shader pack and glint when thermal is off, no cooldown is pending, and the
        // pipeline is still suspended.
        if (!shouldBeActive && cooldownTicks == 0 && IrisPipelineSuspender.isSuspended()) {
            IrisPipelineSuspender.restoreShaderPack();
            restoreGlint();
        }
    }

    private static BlockPos getCameraBlockPos(Minecraft mc) {
        Entity camera = mc.getCameraEntity();
        if (camera != null) return camera.blockPosition();
        return mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO;
    }

    private static void activate(Minecraft mc) {
        rendering = true;
        cooldownTicks = 0;
        disableGlint();

        WeatherTracker.reset();
        if (mc.level != null) {
            BlockPos cameraPos = getCameraBlockPos(mc);
            WeatherTracker.update(cameraPos);
            HeatSourceTracker.tick(mc.level, cameraPos);
        }

        boolean irisRespected = IrisPipelineSuspender.suspendShaderPack();

        // When suspendShaderPack returns false, nearby sections are marked dirty so they rebuild.
        if (!irisRespected) {
            markSectionsDirty(mc);
        }
        clearParticles(mc);
    }

    private static void deactivate(Minecraft mc) {
        rendering = false;
        markSectionsDirty(mc);
        // Keeps isThermalActive() true for 8 more ticks; tick() then runs stopEffects.
        cooldownTicks = 8;
        WeatherTracker.reset();
    }

    private static void markSectionsDirty(Minecraft mc) {
        if (!RendererDetector.isSupported()) return;
        if (mc.levelRenderer == null) return;

        BlockPos cameraPos = getCameraBlockPos(mc);
        // The shift by 4 turns block coordinates into section coordinates, e.g. x = 37 gives 2 and
        // x = -1 gives -1. The loops below touch 17 × 17 × 13 = 3757 sections.
        int cx = cameraPos.getX() >> 4;
        int cy = cameraPos.getY() >> 4;
        int cz = cameraPos.getZ() >> 4;

        int horizontalRadius = 8;
        int verticalRadius = 6;

        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                for (int y = -verticalRadius; y <= verticalRadius; y++) {
                    mc.levelRenderer.setSectionDirty(cx + x, cy + y, cz + z);
                }
            }
        }
    }

    private static void clearParticles(Minecraft mc) {
        // Any Throwable is swallowed, so a failure leaves the particles in place.
        try {
            ((ParticleEngineAccessor) mc.particleEngine).ac130$clearParticles();
        } catch (Throwable ignored) {
        }
    }

    public static void suspend() {
        Minecraft mc = Minecraft.getInstance();
        // Clearing wasActive means the next update() sees a rising edge again if the camera is
        // still active.
        if (wasActive) {
            deactivate(mc);
            wasActive = false;
        }
        HeatSourceTracker.clear();
    }

    /**
     * Restores everything at once with no cooldown, and turns enabled back on.
     */
    public static void reset() {
        IrisPipelineSuspender.restoreFast();
        restoreGlint();
        rendering = false;
        cooldownTicks = 0;
        wasActive = false;
        enabled = true;
        HeatSourceTracker.clear();
        WeatherTracker.reset();
    }
}
