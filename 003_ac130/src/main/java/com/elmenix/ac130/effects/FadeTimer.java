package com.elmenix.ac130.effects;

import net.minecraft.client.Minecraft;

/**
 * Timer that fades the screen to black for a fixed window, then restores gameplay.
 */
public final class FadeTimer {

    private static final int fadeInTicks = 12;
    private static final int holdTicks = 5;
    private static final int fadeOutTicks = 14;

    private static int ticks = -1;
    private static boolean triggered;

    private FadeTimer() {}

    public static void start() {
        // A start while a fade runs is ignored, so a running fade never restarts midway.
        if (ticks < 0) {
            ticks = 0;
            triggered = false;
        }
    }

    public static boolean isActive() {
        return ticks >= 0;
    }

    /** Advances the fade; detaches the camera at the peak; ends it once complete. */
    public static void tick(Minecraft mc) {
        if (ticks < 0) {
            return;
        }
        ticks++;

        // The camera is released once, at tick 12, when the screen is fully black.
        if (!triggered && ticks >= fadeInTicks) {
            triggered = true;
            ElmenixCamera.stopCamera(mc);
        }

        // The whole fade lasts 12 + 5 + 14 = 31 ticks.
        if (ticks >= fadeInTicks + holdTicks + fadeOutTicks) {
            ticks = -1;
            triggered = false;
        }
    }

    /** Black-overlay opacity: ramps up, holds, then fades out. */
    public static float getAlpha(float partial) {
        if (ticks < 0) {
            return 0f;
        }
        float t = ticks + partial;

        if (t <= fadeInTicks) {
            return t / fadeInTicks;
        }
        if (t <= fadeInTicks + holdTicks) {
            return 1f;
        }
        // Linear fade-out: at t = 24, alpha is 1 − 7/14 = 0.5.
        return 1f - (t - fadeInTicks - holdTicks) / fadeOutTicks;
    }

    /** Cancels the fade outright and clears all state. */
    public static void stop() {
        ticks = -1;
        triggered = false;
    }
}
