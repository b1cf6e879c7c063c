/*
 * Draws the gunship reticle in white at the screen centre, scaled from the shorter screen side.
 * addKick sets a shrink factor that render decays by real elapsed time each frame, using
 * lastFrameNanos to measure the gap. reset clears both values, so the first frame after it applies
 * no decay. The type passed to render picks one of three shapes, all built from one-pixel lines
 * and small filled squares through the same fill helpers.
 */
package com.elmenix.ac130.core;

import net.minecraft.client.gui.GuiGraphics;

/**
 * AC-130 准星叠加层。三种准星类型：
 * <ul>
 *   <li>2 — 经典准星（四段实线 + 末端垂线 + 中段刻度 + 中心四点）。</li>
 *   <li>1 — 括号式准星。</li>
 *   <li>其它值（默认）— 外圈式准星。</li>
 * </ul>
 * 准星尺寸随冲量收缩，并按真实经过时间恢复。
 */
public final class ReticleHud {
    /** 括号式准星类型。 */
    private static final int MODE_BRACKETS = 1;
    /**
     * ARGB value with alpha byte 0xE6 (about 90% opaque) over pure white.
     */
    private static final int RETICLE_COLOR = 0xE6FFFFFF;

    /** 三档比例常量。 */
    public static final float MIN_RATIO = 0.055f;
    public static final float MID_RATIO = 0.10f;
    public static final float MAX_RATIO = 0.15f;

    /** 冲量每秒衰减量。准星尺寸 = min(宽, 高) * (1 - kick)，冲量越大准星越小。 */
    private static final float KICK_DECAY_RATE = 3.2f;

    /**
     * Fraction by which the reticle shrinks, with 0 meaning full size. Decay never takes it below
     * 0, and only addKick raises it.
     */
    private static float kick;
    /**
     * Zero means there is no previous frame, so the next render skips decay.
     */
    private static long lastFrameNanos;

    private ReticleHud() {}

    /** 施加冲量，取当前值与新值中的较大者。 */
    public static void addKick(float amount) {
        // Taking the maximum means a smaller kick arriving during a larger one does not cut the
        // shrink short.
        kick = Math.max(kick, amount);
    }

    /** 重置冲量状态。 */
    public static void reset() {
        kick = 0.0f;
        lastFrameNanos = 0L;
    }

    public static void render(GuiGraphics g, int type) {
        // 按真实经过时间衰减冲量，单帧间隔最多按 0.1 秒计。
        long now = System.nanoTime();
        if (lastFrameNanos != 0) {
            float dt = (float) ((now - lastFrameNanos) / 1.0e9);
            // For example, kick 0.5 at a 16 ms frame drops by 3.2 × 0.016 = 0.0512 to about 0.449.
            // A frame gap over 0.1 s removes at most 0.32.
            kick = Math.max(0.0f, kick - KICK_DECAY_RATE * Math.min(0.1f, dt));
        }
        lastFrameNanos = now;

        int width = g.guiWidth();
        int height = g.guiHeight();
        int cx = width / 2;
        int cy = height / 2;

        // 基于短边：屏幕越宽，准星越不会拉得过长
        int base = Math.min(width, height);

        // For example, a 480×270 GUI with kick 0.2 gives base 270 and length round(216) = 216.
        int length = Math.round(base * (1.0f - kick));
        switch (type) {
            case 2 -> drawCrosshair(g, cx, cy, length);
            case MODE_BRACKETS -> drawBrackets(g, cx, cy, length);
            default -> drawOuterRing(g, cx, cy, length);
        }
    }

    /** 经典准星 —— 四段实线 + 末端垂线；中心空出。 */
    private static void drawCrosshair(GuiGraphics g, int cx, int cy, int length) {
        // With length 216 this gives gap 10, arm 55, thick 4 and knobHalf 2. The arms run from 10
        // to 55 pixels out, and midA = 32 puts the ticks halfway along them.
        int gap = Math.round(length * 0.0468f);
        int arm = Math.round(length * 0.2530f);
        int thick = Math.round(length * 0.0165f);
        int knobHalf = Math.round(length * 0.0110f);

        // 四段实线
        int midA = (gap + arm) / 2;
        drawVLine(g, cx, cy - arm, cy - gap);
        drawVLine(g, cx, cy + gap, cy + arm);
        drawHLine(g, cy, cx - arm, cx - gap);
        drawHLine(g, cy, cx + gap, cx + arm);

        // 末端垂线
        drawHLine(g, cy - arm, cx - thick, cx + thick);
        drawHLine(g, cy + arm, cx - thick, cx + thick);
        drawVLine(g, cx - arm, cy - thick, cy + thick);
        drawVLine(g, cx + arm, cy - thick, cy + thick);

        // 中段刻度
        drawHLine(g, cy - midA, cx - knobHalf, cx + knobHalf);
        drawHLine(g, cy + midA, cx - knobHalf, cx + knobHalf);
        drawVLine(g, cx - midA, cy - knobHalf, cy + knobHalf);
        drawVLine(g, cx + midA, cy - knobHalf, cy + knobHalf);

        // 中心四点
        int dotOffset = Math.round(length * 0.0209f);
        // dotSize never drops below 2 pixels, so the dots stay visible at small lengths.
        int dotSize = Math.max(2, Math.round(length * 0.0033f));
        drawDot(g, cx, cy - dotOffset, dotSize);
        drawDot(g, cx, cy + dotOffset, dotSize);
        drawDot(g, cx - dotOffset, cy, dotSize);
        drawDot(g, cx + dotOffset, cy, dotSize);
    }

    /** 括号式准星 —— 四角框 + 十字线 + 中心小十字。 */
    private static void drawBrackets(GuiGraphics g, int cx, int cy, int length) {
        int outerHalf = Math.round(length * 0.2200f);
        int corner = Math.round(length * 0.0303f);
        int notchOuter = Math.round(length * 0.0248f);
        int hArm = Math.round(length * 0.1870f);
        int vArm = Math.round(length * 0.2310f);
        int notchThick = Math.round(length * 0.0121f);

        drawFrame(g, cx, cy, outerHalf, corner);

        // 上下竖线
        drawVLine(g, cx, cy - vArm, cy - notchOuter);
        drawVLine(g, cx, cy + notchOuter, cy + vArm);
        // 左右横线及末端短竖线
        drawHLine(g, cy, cx - hArm, cx - notchOuter);
        drawHLine(g, cy, cx + notchOuter, cx + hArm);
        drawVLine(g, cx - hArm, cy - notchThick, cy + notchThick);
        drawVLine(g, cx + hArm, cy - notchThick, cy + notchThick);

        // 中心小十字
        int dot = Math.round(length * 0.0077f);
        drawHLine(g, cy, cx - dot, cx + dot);
        drawVLine(g, cx, cy - dot, cy + dot);
    }

    /** 外圈式准星。四角框 + 十字线 + 中心小框。 */
    private static void drawOuterRing(GuiGraphics g, int cx, int cy, int length) {
        int ringRadius = Math.round(length * 0.1870f);
        int ringCorner = Math.round(length * 0.0248f);
        drawFrame(g, cx, cy, ringRadius, ringCorner);

        // 十字线及末端垂线
        int gap = Math.round(length * 0.0578f);
        int arm = Math.round(length * 0.2420f);
        int thick = Math.round(length * 0.0143f);
        int notchHalf = Math.round(length * 0.0099f);
        // The stubs sit 45% of the way from the gap to the arm end. For example, gap 12 and arm 52
        // (length 216) give 12 + 18 = 30.
        int stubInset = gap + Math.round((arm - gap) * 0.45f);
        drawVLine(g, cx, cy - arm, cy - gap);
        drawVLine(g, cx, cy + gap, cy + arm);
        drawHLine(g, cy, cx - arm, cx - gap);
        drawHLine(g, cy, cx + gap, cx + arm);
        drawHLine(g, cy - arm, cx - thick, cx + thick);
        drawHLine(g, cy + arm, cx - thick, cx + thick);
        drawVLine(g, cx - arm, cy - thick, cy + thick);
        drawVLine(g, cx + arm, cy - thick, cy + thick);

        // 横线上的短桩
        drawVLine(g, cx - stubInset, cy - notchHalf, cy + notchHalf);
        drawVLine(g, cx + stubInset, cy - notchHalf, cy + notchHalf);

        // 中心小框 + 小十字
        int centerRadius = Math.round(length * 0.0341f);
        int crossHalf = Math.round(length * 0.0072f);
        drawFrame(g, cx, cy, centerRadius, Math.round(length * 0.0121f));
        drawHLine(g, cy, cx - crossHalf, cx + crossHalf);
        drawVLine(g, cx, cy - crossHalf, cy + crossHalf);
    }

    /** 四角 L 形括号。 */
    private static void drawFrame(GuiGraphics g, int cx, int cy, int half, int arm) {
        int left = cx - half;
        int right = cx + half;
        int top = cy - half;
        int bottom = cy + half;

        // 左上
        drawHLine(g, top, left, left + arm);
        drawVLine(g, left, top, top + arm);
        // 右上
        drawHLine(g, top, right - arm, right);
        drawVLine(g, right, top, top + arm);
        // 左下
        drawHLine(g, bottom, left, left + arm);
        drawVLine(g, left, bottom - arm, bottom);
        // 右下
        drawHLine(g, bottom, right - arm, right);
        drawVLine(g, right, bottom - arm, bottom);
    }

    private static void drawHLine(GuiGraphics g, int y, int xFrom, int xTo) {
        // The +1 makes both endpoints inclusive and min/max accept either order, so a line from 10
        // to 55 fills 46 pixels.
        g.fill(Math.min(xFrom, xTo), y, Math.max(xFrom, xTo) + 1, y + 1, RETICLE_COLOR);
    }

    private static void drawVLine(GuiGraphics g, int x, int yFrom, int yTo) {
        g.fill(x, Math.min(yFrom, yTo), x + 1, Math.max(yFrom, yTo) + 1, RETICLE_COLOR);
    }

    private static void drawDot(GuiGraphics g, int x, int y, int size) {
        // Centres a size×size square using integer halving. Size 3 covers x-1 to x+1, and size 2
        // covers x-1 to x.
        g.fill(x - size / 2, y - size / 2, x - size / 2 + size, y - size / 2 + size, RETICLE_COLOR);
    }
}
