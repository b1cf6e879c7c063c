/*
 * Shared static state that turns the special view on and off. update() computes whether the view
 * should be active from ScopeCheck, the user toggle and ElmenixController. It calls enter() when
 * that value turns true and exit() when it turns false, using previouslyActive to detect each
 * change. exit() starts an 8-tick cooldown that tick() counts down before deactivate() clears
 * ChunkRefresher state, reverts CompatChecker and restores the saved render option. The engaged
 * flag gates ChunkOverlayAppender, and section rebuilds make the change visible.
 */
package com.elmenix.ac130.render;

import com.elmenix.ac130.mixin.ParticleEngineAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class ViewModeController {
    public static boolean enabled = false;

    private static boolean controlEnabled = true;
    private static boolean engaged = false;
    private static int cooldownTicks = 0;
    private static boolean previouslyActive = false;
    /**
     * Null means nothing is saved; a value is saved only once, so repeated saves never overwrite
     * the original with 0.0.
     */
    private static Double savedOptionValue = null;

    private ViewModeController() {}

    public static void initialize() {
        CompatChecker.init();
    }

    public static boolean canActivate() {
        return ScopeCheck.isAvailable();
    }

    public static boolean isActive() {
        // Unlike the condition in update(), this stays true during the exit cooldown.
        if (cooldownTicks > 0) {
            return true;
        }
        return canActivate()
            && controlEnabled
             && ElmenixController.isActive()
             && !ElmenixController.isPaused();
    }

    public static boolean isEngaged() {
        return engaged;
    }

    public static boolean isControlEnabled() {
        return controlEnabled;
    }

    public static boolean toggleControl() {
        // When the view cannot be activated the toggle is left unchanged and false is returned.
        if (!canActivate()) {
            return false;
        }
        controlEnabled = !controlEnabled;
        return true;
    }

    public static void tick() {
        // Deactivation happens only on the call where the counter drops from 1 to 0.
        if (cooldownTicks > 0) {
            cooldownTicks--;
            if (cooldownTicks == 0) {
                deactivate();
            }
        }
        CompatChecker.tick();
    }

    private static void deactivate() {
        ChunkRefresher.clear();
        CompatChecker.revert();
        restoreRenderDistance();
    }

    private static void saveRenderDistance() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_ == null) {
            return;
        }
        if (savedOptionValue == null) {
            savedOptionValue = (Double) mc.f_91066_.m_267782_().m_231551_();
        }
        // The option read through m_267782_ is set to 0.0 on every call, even when a value is
        // already saved.
        mc.f_91066_.m_267782_().m_231514_(0.0);
    }

    private static void restoreRenderDistance() {
        if (savedOptionValue != null) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91066_ != null) {
                mc.f_91066_.m_267782_().m_231514_(savedOptionValue);
            }
            savedOptionValue = null;
        }
    }

    public static void update() {
        Minecraft mc = Minecraft.m_91087_();

        boolean active = canActivate()
            && controlEnabled
            && ElmenixController.isActive()
            && !ElmenixController.isPaused();
        // Only transitions act here; a steady state calls neither enter nor exit.
        if (active && !previouslyActive) {
            enter(mc);
        } else if (!active && previouslyActive) {
            exit(mc);
        }
        previouslyActive = active;

        // While active, the focus is pushed to ChunkRefresher and ClientSync on every call, not
        // only on entry.
        if (active && mc.f_91073_ != null) {
            BlockPos focus = getFocusPos(mc);
            ChunkRefresher.update(mc.f_91073_, focus);
            ClientSync.setFocus(focus);
        }

        // Once inactive with no cooldown pending, a CompatChecker state that is still applied is
        // reverted along with the saved option.
        if (!active && cooldownTicks == 0) {
            if (CompatChecker.isApplied()) {
                CompatChecker.revert();
                restoreRenderDistance();
            }
        }
    }

    private static BlockPos getFocusPos(Minecraft mc) {
        // Prefers the entity from m_91288_, then f_91074_, then BlockPos.f_121853_ when neither
        // exists.
        Entity spectated = mc.m_91288_();
        if (spectated != null) {
            return spectated.m_20183_();
        }
        return mc.f_91074_ != null ? mc.f_91074_.m_20183_() : BlockPos.f_121853_;
    }

    private static void enter(Minecraft mc) {
        engaged = true;
        // Clearing the cooldown means re-entering during an exit cooldown cancels the pending
        // deactivate().
        cooldownTicks = 0;

        saveRenderDistance();
        ClientSync.reset();

        if (mc.f_91073_ != null) {
            BlockPos focus = getFocusPos(mc);
            ClientSync.setFocus(focus);
            ChunkRefresher.update(mc.f_91073_, focus);
        }

        // Sections are marked dirty here only when CompatChecker does not rebuild them itself.
        if (!CompatChecker.rebuildsChunks()) {
            refreshChunks(mc);
        }

        clearParticles(mc);
    }

    private static void exit(Minecraft mc) {
        engaged = false;
        // engaged is already false, so the rebuilt sections are meshed without the overlay.
        refreshChunks(mc);
        // isActive() stays true until this cooldown runs out in tick()
        cooldownTicks = 8;
        ClientSync.reset();
    }

    private static void refreshChunks(Minecraft mc) {
        if (!ScopeCheck.isAvailable()) {
            return;
        }

        LevelRenderer renderer = mc.f_91060_;
        if (renderer == null) {
            return;
        }

        // Mark the sections around the focus dirty so they are rebuilt
        BlockPos focus = getFocusPos(mc);
        // The arithmetic shift floors to section coordinates, so -1 maps to -1 and 17 maps to 1.
        int centerX = focus.m_123341_() >> 4;
        int centerY = focus.m_123342_() >> 4;
        int centerZ = focus.m_123343_() >> 4;
        int horizontalRadius = 8;
        int verticalRadius = 6;

        // Covers 17 × 17 × 13 = 3757 sections around the focus.
        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                for (int y = -verticalRadius; y <= verticalRadius; y++) {
                    renderer.m_109770_(centerX + x, centerY + y, centerZ + z);
                }
            }
        }
    }

    private static void clearParticles(Minecraft mc) {
        // Any Throwable from the accessor is dropped so entering the view never fails here.
        try {
            ((ParticleEngineAccessor) mc.f_91061_).ac130$clearParticles();
        } catch (Throwable ignored) {
        }
    }

    public static void stop() {
        Minecraft mc = Minecraft.m_91087_();
        // Runs the normal exit so the cooldown starts, and clears previouslyActive so a later
        // update() can enter again.
        if (previouslyActive) {
            exit(mc);
            previouslyActive = false;
        }
        ChunkRefresher.clear();
    }

    /**
     * Restores every flag to its start value; with the cooldown at 0, tick() will not deactivate
     * again later.
     */
    public static void reset() {
        CompatChecker.reset();
        restoreRenderDistance();
        engaged = false;
        cooldownTicks = 0;
        previouslyActive = false;
        controlEnabled = true;
        ChunkRefresher.clear();
        ClientSync.reset();
    }
}
