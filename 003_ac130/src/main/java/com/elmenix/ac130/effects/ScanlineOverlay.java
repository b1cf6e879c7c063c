/*
 * Draws a CRT-like overlay timed by System.nanoTime rather than game ticks. Each render call
 * advances that clock and randomly opens short static or tearing windows; the chance of a window
 * opening scales with the time since the last frame. It then, inside the Runnable passed to
 * graphics.m_286007_, paints a faint dark row every LINE_SPACING pixels, shifted by a crawling
 * drift and bent while tearing, and scatters noise dots while static is active. reset clears frame
 * timing and pending windows but keeps startNanos.
 */
package com.elmenix.ac130.effects;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * CRT-style overlay:
 *  - semi-transparent scanlines that slowly crawl downward
 *  - occasional tearing that makes the scanline rows wobble
 *  - brief bursts of white/black static noise
 */
public final class ScanlineOverlay {
    private static final int LINE_SPACING = 3;
    private static final int STRIPE_HEIGHT = 18;
    private static final double FLICKER_SPEED = 13.0;
    // Per-second chance of a static burst starting.
    private static final double SPIKE_CHANCE = 0.45;
    private static final int NOISE_DOTS = 260;
    private static final int NOISE_ALPHA_RANGE = 46;
    // Per-second chance of a tearing episode starting.
    private static final double TEAR_CHANCE = 0.22;
    private static final float TEAR_AMPLITUDE = 2.0f;

    private static final Random random = new Random();
    private static long startNanos = 0;
    private static double lastTime = -1;
    private static double staticUntil = 0.0;
    private static double tearUntil = 0.0;

    private ScanlineOverlay() {}

    public static void reset() {
        lastTime = -1;
        staticUntil = 0.0;
        tearUntil = 0.0;
    }

    public static void render(GuiGraphics graphics) {
        if (startNanos == 0) startNanos = System.nanoTime();
        double time = (System.nanoTime() - startNanos) / 1_000_000_000.0;
        // dt is 0 on the first frame after reset and is capped at 0.1 s, so a long pause cannot
        // make a burst near-certain; at 60 fps dt is about 0.0167 and the per-frame static chance
        // is about 0.45 × 0.0167 ≈ 0.0075.
        double dt = lastTime < 0 ? 0.0 : Math.min(0.1, time - lastTime);
        lastTime = time;

        // Queue rare static pops / tearing.
        if (time > staticUntil && random.nextDouble() < SPIKE_CHANCE * dt) {
            // A static burst lasts 0.1 to 0.2 s, and a new one can only be queued once the current
            // window has passed.
            staticUntil = time + 0.1 + random.nextDouble() * 0.1;
        }
        if (time > tearUntil && random.nextDouble() < TEAR_CHANCE * dt) {
            // A tearing episode lasts 0.12 to 0.28 s.
            tearUntil = time + 0.12 + random.nextDouble() * 0.16;
        }

        int screenWidth = graphics.m_280182_();
        int screenHeight = graphics.m_280206_();
        boolean tearNow = time < tearUntil;
        boolean staticNow = time < staticUntil;
        double now = time;
        // The drift cycles through 0 to 3 pixels at 13 pixels per second; at time 1.0 it is 13 % 3
        // = 1.
        float drift = (float) ((time * FLICKER_SPEED) % LINE_SPACING);

        graphics.m_286007_(() -> {
            // Black with alpha 0x12 (18 of 255), so each row only faintly darkens the screen.
            int rgb = 0x12_00_00_00;

            // Scanlines (with whole-frame jitter while tearing is active).
            for (int screenY = -1; screenY * LINE_SPACING <= screenHeight + LINE_SPACING; screenY++) {
                float rowF = screenY * LINE_SPACING + drift;
                // Shifts each row by up to ±2 pixels along a sine wave that varies with the row
                // position and with time.
                if (tearNow) rowF += Mth.m_14031_((float) (rowF * 0.09f + now * 26)) * TEAR_AMPLITUDE;
                int row = (int) rowF;
                if (row < 0 || row >= screenHeight) continue;
                graphics.m_280509_(0, row, screenWidth, row + 1, rgb);
            }

            // White/black static noise burst.
            if (staticNow) {
                for (int i = 0; i < NOISE_DOTS; i++) {
                    int noiseX = random.nextInt(screenWidth);
                    int noiseY = random.nextInt(screenHeight);
                    int noiseW = 1 + random.nextInt(4);
                    // nextInt(46) gives 0 to 45, so dot alpha ranges from 15 to 60.
                    int alpha = 15 + random.nextInt(Math.max(1, NOISE_ALPHA_RANGE));
                    int rgbNoise = random.nextBoolean() ? 0xFF_FF_FF : 0x00_00_00;
                    // Dots are 1 to 4 pixels wide, clipped at the right edge of the screen.
                    graphics.m_280509_(noiseX, noiseY, Math.min(screenWidth, noiseX + noiseW), noiseY + 1,
                            (alpha << 24) | rgbNoise);
                }
            }
        });
    }
}
