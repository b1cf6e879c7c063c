package com.elmenix.ac130.effects;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the elmenix sight reticle at the centre of the screen in one of three
 * layouts, picked by the weapon mode. Recent fire shrinks the reticle, which
 * then relaxes back to full size.
 */
public final class ReticleRenderer {

    private static final int defaultMode = 1;

    // ARGB colour of the reticle lines: mostly opaque white.
    private static final int reticleColor = 0xE6FFFFFF;

    public static final float tinyScale = 0.055f;
    public static final float smallScale = 0.10f;
    public static final float mediumScale = 0.15f;

    // Spread lost per second of real time.
    private static final float spreadDecayRate = 3.2f;

    // Current spread, a 0 to 1 fraction by which the reticle is shrunk. It is
    // raised from outside and decays back to zero over time.
    private static float spread;

    /**
     * System.nanoTime of the previous frame. Zero means there is none, so the next frame applies
     * no decay.
     */
    private static long lastFrameNanos;

    private ReticleRenderer() {}

    /** Raises the spread to at least the given level. */
    public static void raiseSpread(float minimum) {
        // Never lowers the spread; a weaker raise while a stronger one is still decaying has no
        // effect.
        spread = Math.max(spread, minimum);
    }

    /** Collapses the spread back to a steady reticle, e.g. on sight exit. */
    public static void resetSpread() {
        spread = 0f;
        // Clearing the timestamp keeps the gap since the last sight frame from counting as decay
        // time.
        lastFrameNanos = 0L;
    }

    /**
     * Renders the reticle for the given weapon mode: mode 2 and mode 1 have
     * their own layouts, every other mode uses the detailed one. The reticle
     * is scaled down by the current spread.
     */
    public static void render(GuiGraphics g, int weaponMode) {
        // Decay the spread by the real time elapsed since the last frame.
        long now = System.nanoTime();
        if (lastFrameNanos != 0L) {
            float dt = (float) ((now - lastFrameNanos) / 1_000_000_000.0);
            // The step is capped at 0.1 s, so a stalled frame removes at most 0.32 of spread. At
            // 3.2 per second, a full spread of 1 clears in about 0.31 s.
            spread = Math.max(0f, spread - spreadDecayRate * Math.min(0.1f, dt));
        }
        lastFrameNanos = now;

        int sw = g.m_280182_();
        int sh = g.m_280206_();
        int cx = sw / 2;
        int cy = sh / 2;

        // Reticle size: the smaller screen dimension, shrunk by the spread.
        int stroke = Math.round(Math.min(sw, sh) * (1f - spread));

        if (weaponMode == 2) {
            drawGrid(g, cx, cy, stroke);
        } else if (weaponMode == 1) {
            drawCorners(g, cx, cy, stroke);
        } else {
            drawDetail(g, cx, cy, stroke);
        }
    }

    // Open cross with end bars, inner ticks and four dots around the centre.
    private static void drawGrid(GuiGraphics g, int cx, int cy, int stroke) {
        int gap = Math.round(stroke * 0.0468f);
        int reach = Math.round(stroke * 0.2530f);
        int bar = Math.round(stroke * 0.0165f);
        int tick = Math.round(stroke * 0.0110f);
        // Ticks sit midway along each cross arm: with stroke 270, gap 13 and reach 68 give 40.
        int tick2 = (gap + reach) / 2;

        // Cross lines.
        drawVLine(g, cx, cy - reach, cy - gap);
        drawVLine(g, cx, cy + gap, cy + reach);
        drawHLine(g, cy, cx - reach, cx - gap);
        drawHLine(g, cy, cx + gap, cx + reach);

        // End bars.
        drawHLine(g, cy - reach, cx - bar, cx + bar);
        drawHLine(g, cy + reach, cx - bar, cx + bar);
        drawVLine(g, cx - reach, cy - bar, cy + bar);
        drawVLine(g, cx + reach, cy - bar, cy + bar);

        // Inner ticks.
        drawHLine(g, cy - tick2, cx - tick, cx + tick);
        drawHLine(g, cy + tick2, cx - tick, cx + tick);
        drawVLine(g, cx - tick2, cy - tick, cy + tick);
        drawVLine(g, cx + tick2, cy - tick, cy + tick);

        // Dots around the centre.
        int dot = Math.round(stroke * 0.0209f);
        // At least 2 pixels, so the dots stay visible on small or shrunk reticles.
        int dotSize = Math.max(2, Math.round(stroke * 0.0033f));
        drawDot(g, cx, cy - dot, dotSize);
        drawDot(g, cx, cy + dot, dotSize);
        drawDot(g, cx - dot, cy, dotSize);
        drawDot(g, cx + dot, cy, dotSize);
    }

    // Corner brackets with a gapped cross and a tiny centre cross.
    private static void drawCorners(GuiGraphics g, int cx, int cy, int stroke) {
        int box = Math.round(stroke * 0.2200f);
        int len = Math.round(stroke * 0.0303f);
        int gap = Math.round(stroke * 0.0248f);
        int reach = Math.round(stroke * 0.1870f);

        // The vertical bars reach further out than the horizontal ones (0.231 against 0.187 of
        // stroke).
        int hw2 = Math.round(stroke * 0.2310f);
        int hw = Math.round(stroke * 0.0121f);

        // Four L-shaped corner brackets.
        drawCornerBlock(g, cx, cy, box, len);

        // Four inner bars, leaving the centre open.
        drawVLine(g, cx, cy - hw2, cy - gap);
        drawVLine(g, cx, cy + gap, cy + hw2);
        drawHLine(g, cy, cx - reach, cx - gap);
        drawHLine(g, cy, cx + gap, cx + reach);
        drawVLine(g, cx - reach, cy - hw, cy + hw);
        drawVLine(g, cx + reach, cy - hw, cy + hw);

        // Tiny centre cross.
        int center = Math.round(stroke * 0.0077f);
        drawHLine(g, cy, cx - center, cx + center);
        drawVLine(g, cx, cy - center, cy + center);
    }

    // Corner brackets plus a longer gapped cross, ending in a small centre box
    // and cross.
    private static void drawDetail(GuiGraphics g, int cx, int cy, int stroke) {
        int box = Math.round(stroke * 0.1870f);
        int len = Math.round(stroke * 0.0248f);

        // Outer corner brackets.
        drawCornerBlock(g, cx, cy, box, len);

        // Longer inner cross that reaches well out from the centre.
        int inner = Math.round(stroke * 0.0578f);
        int outer = Math.round(stroke * 0.2420f);
        int hw = Math.round(stroke * 0.0143f);
        int endBar = Math.round(stroke * 0.0099f);
        // The end bars sit 45% of the way from the inner to the outer end of each arm.
        int mid = inner + Math.round((outer - inner) * 0.45f);

        drawVLine(g, cx, cy - outer, cy - inner);
        drawVLine(g, cx, cy + inner, cy + outer);
        drawHLine(g, cy, cx - outer, cx - inner);
        drawHLine(g, cy, cx + inner, cx + outer);
        drawHLine(g, cy - outer, cx - hw, cx + hw);
        drawHLine(g, cy + outer, cx - hw, cx + hw);
        drawVLine(g, cx - outer, cy - hw, cy + hw);
        drawVLine(g, cx + outer, cy - hw, cy + hw);
        drawVLine(g, cx - mid, cy - endBar, cy + endBar);
        drawVLine(g, cx + mid, cy - endBar, cy + endBar);

        // Small centre crosshair.
        int smallBox = Math.round(stroke * 0.0341f);
        int smallLen = Math.round(stroke * 0.0121f);
        drawCornerBlock(g, cx, cy, smallBox, smallLen);
        int smallCenter = Math.round(stroke * 0.0072f);
        drawHLine(g, cy, cx - smallCenter, cx + smallCenter);
        drawVLine(g, cx, cy - smallCenter, cy + smallCenter);
    }

    /** Draws an L-shaped corner bracket at every corner of a square of the given half-size. */
    private static void drawCornerBlock(GuiGraphics g, int cx, int cy, int half, int len) {
        int left = cx - half, right = cx + half;
        int top = cy - half, bottom = cy + half;
        // Top-left
        drawHLine(g, top, left, left + len);
        drawVLine(g, left, top, top + len);
        // Top-right
        drawHLine(g, top, right - len, right);
        drawVLine(g, right, top, top + len);
        // Bottom-left
        drawHLine(g, bottom, left, left + len);
        drawVLine(g, left, bottom - len, bottom);
        // Bottom-right
        drawHLine(g, bottom, right - len, right);
        drawVLine(g, right, bottom - len, bottom);
    }

    private static void drawHLine(GuiGraphics g, int y, int x1, int x2) {
        // min/max accepts endpoints in either order. The +1 on the far edges makes the line one
        // pixel thick and include both endpoints.
        g.m_280509_(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, reticleColor);
    }

    private static void drawVLine(GuiGraphics g, int x, int y1, int y2) {
        g.m_280509_(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, reticleColor);
    }

    private static void drawDot(GuiGraphics g, int cx, int cy, int size) {
        // Odd sizes centre exactly, e.g. size 3 covers cx−1 to cx+1. Even sizes sit one pixel up
        // and left, e.g. size 2 covers cx−1 and cx.
        g.m_280509_(cx - size / 2, cy - size / 2,
                cx - size / 2 + size, cy - size / 2 + size, reticleColor);
    }
}
