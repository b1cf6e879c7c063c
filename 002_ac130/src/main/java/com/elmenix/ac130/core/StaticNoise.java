/*
 * Draws a camera-static overlay on the GUI. Faint dark scanlines scroll down continuously, and at
 * random intervals the lines wobble and short bursts of black and white specks appear. Time comes
 * from a wall clock started on the first render. The chance of each random trigger is scaled by
 * the frame interval, so triggers occur at about the same rate per second at any frame rate. reset
 * clears the frame timing and cancels any running burst or wobble.
 */
package com.elmenix.ac130.core;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** 摄影机静电效果：屏幕扫描线干扰 + 时不时闪一下的黑白色噪点。 */
public final class StaticNoise {
    private StaticNoise() {}

    private static final int LINE_SPACING = 3;      // 每 N 个绘制单位一条扫描线
    private static final int BAND_HEIGHT = 18;      // （已不使用）保留常量
    private static final double WOBBLE_RATE = 13.0; // 扫描线上下滚动的速度
    private static final double GLITCH_CHANCE = 0.45; // 每秒出现一次噪点的概率
    private static final int STAR_COUNT = 260;      // 闪烁一次投放的噪点数量
    private static final int STAR_SIZE_RANGE = 46;  // 噪点透明度的随机范围
    private static final double FLICKER_CHANCE = 0.22; // 偶尔闪烁扭曲扫描线

    private static final float SCALE = 2.0F;

    /**
     * Set on the first render and never cleared by reset, so the clock keeps counting from that
     * first frame.
     */
    private static long startNanos;
    private static double lastTime = -1;
    private static double glitchEnd;
    private static double flickerEnd;

    private static final Random random = new Random();

    /** 重置帧计时与噪点/扭曲状态。 */
    public static void reset() {
        lastTime = -1;
        glitchEnd = 0;
        flickerEnd = 0;
    }

    /** 绘制静电效果。 */
    public static void render(GuiGraphics graphics) {
        if (startNanos == 0) startNanos = System.nanoTime();
        double now = (System.nanoTime() - startNanos) / 1.0e9;
        // dt is 0 on the first frame after reset and capped at 0.1 s, so a long pause cannot force
        // a trigger.
        double dt = lastTime < 0 ? 0 : Math.min(0.1, now - lastTime);
        lastTime = now;

        // 按帧间隔随机触发噪点与扫描线扭曲（与帧率无关的出现概率）
        if (now > glitchEnd && random.nextDouble() < GLITCH_CHANCE * dt) {
            // A speck burst lasts 0.10 to 0.20 s, and no new one can start while it runs.
            glitchEnd = now + 0.10 + random.nextDouble() * 0.10;
        }
        if (now > flickerEnd && random.nextDouble() < FLICKER_CHANCE * dt) {
            // A wobble lasts 0.12 to 0.28 s.
            flickerEnd = now + 0.12 + random.nextDouble() * 0.16;
        }

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        boolean flicker = now < flickerEnd;
        boolean glitch = now < glitchEnd;

        double t = now;
        // offset cycles through 0..3 at 13 units per second, so the lines advance a full spacing
        // about four times a second.
        float offset = (float) ((t * WOBBLE_RATE) % LINE_SPACING);

        graphics.drawManaged(() -> {
            // ---- 滚动的暗色扫描线 ----
            final int line = 0x12000000;
            // Starting at row -1 and running one spacing past the bottom keeps the screen covered
            // while lines shift by offset and wobble.
            for (int row = -1; row * LINE_SPACING <= h + LINE_SPACING; row++) {
                float y = row * LINE_SPACING + offset;
                if (flicker) {
                    // The wobble moves each line up or down by at most 2 units.
                    y += Mth.sin((float) (y * 0.09f + t * 26)) * 2.0f;
                }
                int yi = (int) y;
                // Lines pushed off screen are skipped rather than clamped.
                if (yi >= 0 && yi < h) graphics.fill(0, yi, w, yi + 1, line);
            }

            // ---- 偶尔出现：大量小噪点碎片 ----
            if (glitch) {
                for (int i = 0; i < STAR_COUNT; i++) {
                    int x = random.nextInt(w);
                    int y = random.nextInt(h);
                    int sw = 1 + random.nextInt(4);
                    // Alpha ranges from 15 to 60, so each speck stays faint.
                    int alpha = 15 + random.nextInt(Math.max(1, STAR_SIZE_RANGE));
                    int color = random.nextBoolean() ? 0x00FFFFFF : 0x00000000;
                    // Alpha is shifted into the top byte over a white or black RGB. The right edge
                    // is clamped to the screen width.
                    graphics.fill(x, y, Math.min(w, x + sw), y + 1, (alpha << 24) | color);
                }
            }
        });
    }

}
