package com.elmenix.ac130.effects;

import com.elmenix.ac130.mixin.ParticleEngineAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Static client state for the elmenix view. Pipeline changes run only on transitions seen by
 * update(), and the full restore waits for an 8-tick cooldown after leaving.
 */
public final class Elmenix {

    public static boolean ready = false;

    private static boolean enabled = true;
    private static boolean active = false;
    /** Ticks left before the deferred restore in {@link #finishCooldown()}. */
    private static int cooldownTicks = 0;
    /** Whether the elmenix pipeline was active on the last update, used to
     *  detect transitions. */
    private static boolean wasActive = false;

    /** Saved cloud setting so we can restore it on exit. */
    private static Double savedCloudSetting = null;

    private Elmenix() {}

    /** One-time setup of the shader suspension. */
    public static void init() {
        ShaderSuspender.init();
    }

    public static boolean isAvailable() {
        return EmbeddiumCompat.isActive();
    }

    /**
     * True while the elmenix view is shown, including the cooldown after
     * leaving it.
     */
    public static boolean isViewActive() {
        // During the cooldown this stays true even after the camera has left, so callers keep the
        // elmenix look while the surrounding sections rebuild.
        if (cooldownTicks > 0) return true;
        return isAvailable() && enabled && ElmenixCamera.isActive() && !ElmenixCamera.isIntro();
    }

    /**
     * Whether the elmenix pipeline is currently up. Unlike
     * {@link #isViewActive()} this is false during the cooldown.
     */
    public static boolean isActive() {
        return active;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean toggleEnabled() {
        // Refused while unavailable: enabled is left unchanged and false tells the caller nothing
        // was toggled.
        if (!isAvailable()) return false;
        enabled = !enabled;
        return true;
    }

    /**
     * Counts down the cooldown after leaving elmenix mode and revalidates
     * the shader suspension.
     */
    public static void tick() {
        // The counter reaches zero only once per deactivate(), so finishCooldown() runs once;
        // activate() and reset() zero it directly and skip that restore.
        if (cooldownTicks > 0) {
            cooldownTicks--;
            if (cooldownTicks == 0) finishCooldown();
        }
        ShaderSuspender.revalidate();
    }

    /** Restores heat cache, shaders and clouds once the cooldown has run out. */
    private static void finishCooldown() {
        HeatCache.reset();
        ShaderSuspender.restore();
        restoreCloudSetting();
    }

    // ---- Cloud distance management ----

    private static void suppressClouds() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_ == null) return;
        // Save only when nothing is saved yet, so a second suppress before a restore cannot
        // overwrite the player's value with the forced 0.0.
        if (savedCloudSetting == null) {
            savedCloudSetting = mc.f_91066_.m_267782_().m_231551_();
        }
        // Force clouds fully off; the saved value is restored on cleanup.
        mc.f_91066_.m_267782_().m_231514_(0.0);
    }

    private static void restoreCloudSetting() {
        if (savedCloudSetting != null) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91066_ != null) {
                mc.f_91066_.m_267782_().m_231514_(savedCloudSetting);
            }
            // Cleared even when options are missing, so the next suppress saves a fresh value.
            savedCloudSetting = null;
        }
    }

    /** Switches the elmenix pipeline on or off and updates data around the camera. */
    public static void update() {
        Minecraft mc = Minecraft.m_91087_();

        // Only activate elmenix pipeline after intro phase ends
        boolean shouldBeActive = isAvailable() && enabled && ElmenixCamera.isActive() && !ElmenixCamera.isIntro();

        // Edge-triggered: activate/deactivate run only when the state changes, which is why
        // wasActive is updated after them.
        if (shouldBeActive && !wasActive) {
            activate(mc);
        } else if (!shouldBeActive && wasActive) {
            deactivate(mc);
        }

        wasActive = shouldBeActive;

        // Heat and light data follow the camera only while active and while a level is loaded.
        if (shouldBeActive && mc.f_91073_ != null) {
            BlockPos origin = getCameraPos(mc);
            HeatCache.update(mc.f_91073_, origin);
            BiomeLightSampler.sample(origin);
        }

        // Restore a suspension left over once the pipeline is off and no
        // cooldown is pending.
        if (!shouldBeActive && cooldownTicks == 0 && ShaderSuspender.isSuspended()) {
            // Covers a suspension that no pending cooldown will restore.
            ShaderSuspender.restore();
            restoreCloudSetting();
        }
    }

    /** Returns the block position to center heat scanning on. */
    private static BlockPos getCameraPos(Minecraft mc) {
        Entity overrideEntity = mc.m_91288_();
        // A camera entity takes priority over the player. BlockPos.f_121853_ is used when neither
        // exists.
        if (overrideEntity != null) {
            return overrideEntity.m_20183_();
        }
        return mc.f_91074_ != null ? mc.f_91074_.m_20183_() : BlockPos.f_121853_;
    }

    /** Activate elmenix pipeline on transition from inactive to active. */
    private static void activate(Minecraft mc) {
        active = true;
        // Cancels a pending cooldown, so re-entering quickly does not restore shaders and clouds
        // in the middle of a session.
        cooldownTicks = 0;
        suppressClouds();

        // Reset before sampling so samples from the previous session are not mixed in.
        BiomeLightSampler.reset();
        if (mc.f_91073_ != null) {
            BlockPos origin = getCameraPos(mc);
            BiomeLightSampler.sample(origin);
            HeatCache.update(mc.f_91073_, origin);
        }

        // If the shaders could not be suspended, mark the sections around
        // the camera for rebuild instead.
        if (!ShaderSuspender.trySuspend()) {
            refreshSections(mc);
        }

        // Drop particles left over from the ground view.
        clearParticles(mc);
    }

    /** Deactivate elmenix pipeline on transition from active to inactive.
     *  The full restore is deferred to {@link #finishCooldown()}. */
    private static void deactivate(Minecraft mc) {
        active = false;
        refreshSections(mc);
        // The full restore is deferred by 8 ticks. Until then isViewActive() stays true.
        cooldownTicks = 8;
        BiomeLightSampler.reset();
    }

    /**
     * Marks the sections around the camera (8 sections horizontally, 6
     * vertically) for re-render.
     */
    private static void refreshSections(Minecraft mc) {
        if (!EmbeddiumCompat.isActive()) return;
        if (mc.f_91060_ == null) return;

        BlockPos cam = getCameraPos(mc);
        // Arithmetic shift floors: block x = -1 gives section -1, and x = 15 gives section 0.
        int cx = cam.m_123341_() >> 4, cy = cam.m_123342_() >> 4, cz = cam.m_123343_() >> 4;
        // Covers 17 × 17 × 13 = 3757 sections per call.
        int dx = 8, dy = 6;
        for (int ox = -dx; ox <= dx; ox++) {
            for (int oz = -dx; oz <= dx; oz++) {
                for (int oy = -dy; oy <= dy; oy++) {
                    mc.f_91060_.m_109770_(cx + ox, cy + oy, cz + oz);
                }
            }
        }
    }

    /**
     * Remove every particle currently in vanilla's particle engine, through
     * {@link ParticleEngineAccessor}.
     */
    private static void clearParticles(Minecraft mc) {
        // Throwable also covers a ClassCastException if the particle engine does not implement the
        // accessor.
        try {
            ((ParticleEngineAccessor) mc.f_91061_).ac130$clearParticles();
        } catch (final Throwable ignored) {
            // Fall back to no-op rather than crashing the activation path.
        }
    }

    /**
     * Deactivates the pipeline if it is up and resets the heat cache.
     */
    public static void stop() {
        Minecraft mc = Minecraft.m_91087_();
        // Deactivates only if update() last saw the pipeline active. Clearing wasActive keeps the
        // next update() from deactivating again. The cooldown started here still runs.
        if (wasActive) {
            deactivate(mc);
            wasActive = false;
        }
        HeatCache.reset();
    }

    /** Full reset — clear everything. */
    public static void reset() {
        // Restore immediately, without the cooldown.
        ShaderSuspender.forceRestore();
        restoreCloudSetting();
        active = false;
        cooldownTicks = 0;
        wasActive = false;
        // A full reset also re-enables the view if it was toggled off.
        enabled = true;
        HeatCache.reset();
        BiomeLightSampler.reset();
    }
}
