/*
 * Runs a tick-based black-screen transition. start begins the count, ClientEvents calls tick each
 * client tick and reads getAlpha each frame, and stop forces it back to idle. At tick 12 the
 * screen is fully black and tick deactivates Ac130CameraController once, so the view switch
 * happens behind the black. After 31 ticks in total the fade returns to idle.
 */
package com.elmenix.ac130.core;

import net.minecraft.client.Minecraft;

/**
 * 黑幕转场：黑幕淡入 → 全黑时退出相机（一次）→ 保持全黑 → 淡出。
 * 按 tick 计时。
 */
public final class ScreenFade {
    /** 黑幕淡入 tick 数。 */
    private static final int FADE_IN_TICKS = 12;

    /** 全黑保持 tick 数。 */
    private static final int HOLD_TICKS = 5;

    /** 黑幕淡出 tick 数。 */
    private static final int FADE_OUT_TICKS = 14;

    /** 已经过的 tick 数；-1 空闲。 */
    private static int elapsedTicks = -1;

    /** 本段是否已退出相机。 */
    private static boolean exitTriggered;

    private ScreenFade() {}

    public static void start() {
        // A running fade is not restarted, so repeated calls cannot postpone the exit.
        if (elapsedTicks >= 0) return;
        elapsedTicks = 0;
        exitTriggered = false;
    }

    public static boolean isActive() {
        return elapsedTicks >= 0;
    }

    /** 推进计时，并在淡入结束（全黑）时退出相机（一次）。空闲直接返回。 */
    public static void tick(Minecraft mc) {
        if (elapsedTicks < 0) return;
        elapsedTicks++;

        // exitTriggered keeps deactivate from being called again during the hold and fade-out
        // ticks.
        if (!exitTriggered && elapsedTicks >= FADE_IN_TICKS) {
            exitTriggered = true;
            Ac130CameraController.deactivate(mc);
        }

        // The fade ends after 12 + 5 + 14 = 31 ticks.
        if (elapsedTicks >= FADE_IN_TICKS + HOLD_TICKS + FADE_OUT_TICKS) {
            elapsedTicks = -1;
            exitTriggered = false;
        }
    }

    /** 当前黑幕不透明度，0 空闲到 1 全黑。 */
    public static float getAlpha(float partialTick) {
        if (elapsedTicks < 0) return 0f;
        // Adding the partial tick smooths the alpha between ticks. For example, t = 6 gives 0.5,
        // and t = 20 gives 1 − 3/14 ≈ 0.79.
        float t = elapsedTicks + partialTick;
        if (t <= FADE_IN_TICKS) {
            return t / FADE_IN_TICKS;
        }
        if (t <= FADE_IN_TICKS + HOLD_TICKS) {
            return 1f;
        }
        return 1f - (t - FADE_IN_TICKS - HOLD_TICKS) / FADE_OUT_TICKS;
    }

    /** 硬重置到空闲。 */
    public static void stop() {
        elapsedTicks = -1;
        exitTriggered = false;
    }
}
