/*
 * Draws additive screen-space lens flares over the GUI for each point from
 * ElmenixEffects.missilePositions, but only while CameraOverride is active, a level is loaded and
 * the Elmenix view is not. render works out a flickering, distance-faded intensity for each point,
 * projects the point with CameraOverride's view matrix and camera position, and passes the pixel
 * position and intensity to drawFlare. drawFlare sets additive blending with depth testing off,
 * fills one quad buffer with beams, stacked core shapes and lens ghosts through the add helpers,
 * flushes it once, and then restores the render state.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 在屏幕上为 {@link ElmenixEffects#missilePositions(float)} 给出的每个位置画闪烁的光晕：
 * 横向与纵向光束、多层菱形光核，以及沿屏幕中心方向排列的镜头光斑。
 */
public final class FlareRenderer {

    // 基础强度。
    private static final float BASE_SCALE = 0.22f;
    // 按距离淡出：FADE_NEAR 以内不衰减，到 FADE_FAR 时衰减到 MIN_FADE。
    private static final double FADE_NEAR = 160.0;
    private static final double FADE_FAR = 420.0;
    private static final float MIN_FADE = 0.09f;

    // 光核半径与光束尺寸，随强度增长。
    private static final float BASE_RADIUS = 2.8f;
    /**
     * render passes drawFlare an intensity of about 0.014 to 0.29, so the core radius spans about
     * 2.8 + 15.4 × 0.014 ≈ 3.0 px up to 2.8 + 15.4 × 0.286 ≈ 7.2 px.
     */
    private static final float RADIUS_GROWTH = 15.4f;
    private static final float BEAM_BASE = 0.32f;
    /**
     * Beam width is a fraction of screen width. At intensity 0.22 it is 0.32 + 0.67 × 0.22 = 0.467
     * × sw, which is about 224 px on a 480 px wide GUI.
     */
    private static final float BEAM_WIDTH_GROWTH = 0.67f;
    private static final float BEAM_LENGTH_BASE = 1.4f;
    private static final float BEAM_LENGTH_GROWTH = 7.7f;

    // 光束颜色。
    private static final int ORANGE_R = 0xFF;
    private static final int ORANGE_G = 0xC4;
    private static final int ORANGE_B = 0x5C;
    private static final int CREAM_R = 0xFF;
    private static final int CREAM_G = 0xEE;
    private static final int CREAM_B = 0xBA;
    private static final int GLOW_R = 0xFF;
    private static final int GLOW_G = 0xD2;
    private static final int GLOW_B = 0x82;

    private FlareRenderer() {}

    /**
     * Called once per GUI frame, and may draw one flare per missile position. Each flare issues
     * its own buffer begin and flush.
     */
    public static void render(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (!CameraOverride.isActive() || mc.f_91073_ == null) return;
        // No flares are drawn while Elmenix's view is active.
        if (Elmenix.isViewActive()) return;

        Vec3 camPos = CameraOverride.getCameraPosition();
        int sw = g.m_280182_();
        int sh = g.m_280206_();

        List<Vec3> particles = ElmenixEffects.missilePositions(partialTick);
        if (particles.isEmpty()) return;

        for (Vec3 p : particles) {
            // The three wave weights sum to 1, so flicker returns a value in [-1, 1]. After the
            // 0.3 factor, scale stays between 0.22 × 0.7 = 0.154 and 0.22 × 1.3 = 0.286.
            float flicker = 0.3f * flicker(mc, partialTick, p);
            float scale = BASE_SCALE * (1f + flicker);
            if (scale <= 0.01f) continue;

            double dist = p.m_82554_(camPos);
            // Fading stops at FADE_FAR (420), so points between 420 and 900 blocks are still drawn
            // at MIN_FADE strength.
            if (dist > 900) continue;              // 过远的不画
            double[] proj = toScreen(p);
            if (proj == null) continue;
            // The intensity passed as alpha is scale times fade, for example 0.22 × 0.545 ≈ 0.12
            // at 290 blocks. Every size and opacity in drawFlare grows linearly with it.
            drawFlare(g, (float) proj[0], (float) proj[1], scale * fadeByDistance(dist), sw, sh);
        }
    }

    // ==================== 辅助 ====================

    /** 按距离淡出，用 smoothstep 过渡。 */
    private static float fadeByDistance(double dist) {
        // Example: at 290 blocks, t = (290 − 160) / 260 = 0.5 and smooth = 0.25 × 2 = 0.5, which
        // blends halfway from 1 toward 0.09 and gives 0.545.
        if (dist <= FADE_NEAR) return 1f;
        float t = (float) Mth.m_14008_((dist - FADE_NEAR) / (FADE_FAR - FADE_NEAR), 0.0, 1.0);
        float smooth = t * t * (3f - 2f * t);
        return Mth.m_14179_(smooth, 1f, MIN_FADE);
    }

    /** 三个正弦波叠加的闪烁值，按位置错开相位。 */
    private static float flicker(Minecraft mc, float partialTick, Vec3 offset) {
        // Game time is taken modulo 4096 so the float stays small and keeps its fractional
        // precision. The (x + z) × 0.37 term shifts the phase so nearby missiles do not pulse in
        // step.
        float age = mc.f_91073_.m_46467_() % 4096L + partialTick + (float) ((offset.f_82479_ + offset.f_82481_) * 0.37);
        float wave = Mth.m_14031_(age * 0.9f) * 0.5f
                + Mth.m_14031_(age * 2.7f) * 0.32f
                + Mth.m_14031_(age * 6.1f) * 0.18f;
        return wave;
    }

    /**
     * Works like HudRenderer.worldToScreen, but reads the matrix, camera and GUI-scaled window
     * size itself, so the result is in the same pixel space as sw and sh.
     */
    private static double[] toScreen(Vec3 world) {
        org.joml.Matrix4f view = CameraOverride.getViewMatrix();
        Vec3 cam = CameraOverride.getCameraPosition();
        Vector4f v = new Vector4f(
                (float) (world.f_82479_ - cam.f_82479_),
                (float) (world.f_82480_ - cam.f_82480_),
                (float) (world.f_82481_ - cam.f_82481_),
                1f);
        view.transform(v);
        // A w at or below 1e-4 means the point is at or behind the camera plane. Dividing by it
        // would flip or blow up the position, so such points are skipped.
        if (v.w <= 1e-4) return null;
        float ndcX = v.x / v.w;
        float ndcY = v.y / v.w;
        Minecraft mc = Minecraft.m_91087_();
        double sx = (ndcX + 1.0) * 0.5 * mc.m_91268_().m_85445_();
        // NDC y runs upward while screen y runs downward, hence the flip. For example, ndcY = 1
        // gives sy = 0 (the top edge), and ndcX = 0 gives the horizontal center.
        double sy = (1.0 - (ndcY + 1.0) * 0.5) * mc.m_91268_().m_85446_();
        return new double[]{sx, sy};
    }

    // ==================== 绘制 ====================

    private static void drawFlare(GuiGraphics g, float cx, float cy, float alpha, int sw, int sh) {
        // Uses the GUI pose matrix, so any transform already pushed on the GuiGraphics pose stack
        // applies to every flare vertex.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each layer's colour scaled by its alpha. Overlapping beams and
        // shapes therefore brighten each other instead of covering them, and vertices with alpha 0
        // add nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off because the quads are wound both ways. The beam built with a negative
        // offset has the opposite vertex order to its positive twin.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // QUADS mode groups vertices in fours, so every helper below must append a multiple of
        // four vertices. A stray vertex would shift every later quad.
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // 两条横向主光束
        float beamW = sw * (BEAM_BASE + BEAM_WIDTH_GROWTH * alpha);
        float beamL = BEAM_LENGTH_BASE + BEAM_LENGTH_GROWTH * alpha;
        float outerA = 215f * alpha;
        addHorizontalBeam(bb, m, cx, cy, -beamW, beamL, ORANGE_R, ORANGE_G, ORANGE_B, (int) outerA);
        addHorizontalBeam(bb, m, cx, cy, beamW, beamL, ORANGE_R, ORANGE_G, ORANGE_B, (int) outerA);
        // 两条较短的横向内光束
        float innerBeamW = beamW * 0.28f;
        float innerBeamL = beamL * 1.5f;
        float innerA = 235f * alpha;
        addHorizontalBeam(bb, m, cx, cy, -innerBeamW, innerBeamL, CREAM_R, CREAM_G, CREAM_B, (int) innerA);
        addHorizontalBeam(bb, m, cx, cy, innerBeamW, innerBeamL, CREAM_R, CREAM_G, CREAM_B, (int) innerA);
        // 两条纵向光束
        float edgeW = beamW * 0.11f;
        float edgeL = beamL * 0.8f;
        float edgeA = 140f * alpha;
        addVerticalBeam(bb, m, cx, cy, -edgeW, edgeL, GLOW_R, GLOW_G, GLOW_B, (int) edgeA);
        addVerticalBeam(bb, m, cx, cy, edgeW, edgeL, GLOW_R, GLOW_G, GLOW_B, (int) edgeA);

        // ==== 光核 ====
        float coreR = BASE_RADIUS + RADIUS_GROWTH * alpha;

        // 由外到内的多层菱形
        addDiamond(bb, m, cx, cy, coreR * 4.2f, ORANGE_R, 0x96, 0x46, (int) (alpha * 26f));
        addDiamond(bb, m, cx, cy, coreR * 2.6f, 0xFF, 0xBE, 0x78, (int) (alpha * 80f));
        addDiamond(bb, m, cx, cy, coreR * 1.5f, 0xFF, 0xE1, 0xAA, (int) (alpha * 155f));
        addDiamond(bb, m, cx, cy, coreR * 1.0f, CREAM_R, 0xFA, 0xEB, (int) (alpha * 240f));
        // 白色内核
        addDiamond(bb, m, cx, cy, coreR * 0.45f, 0xFF, 0xFF, 0xFF, 255);

        // 沿屏幕中心方向排列的镜头光斑
        float rcx = sw * 0.5f, rcy = sh * 0.5f;
        // Each row holds {position factor, size factor, r, g, b}. The factor places a ghost along
        // the line from the screen center through the flare, and a negative factor puts it on the
        // opposite side of the center.
        float[][] ripples = {{-0.35f, 0.55f, 0xFF, 0xB4, 0x5A}, {0.62f, 0.30f, 0xFF, 0xCD, 0x82}, {1.45f, 0.22f, 0xFF, 0xA0, 0x3C}, {-0.85f, 0.18f, 0xFF, 0xDC, 0xA0}};
        for (float[] rpl : ripples) {
            // Example: with the center at (240, 135) and the flare at (340, 135), factor −0.35
            // puts the ghost at x = 240 − 35 = 205, and factor 1.45 puts it at x = 385.
            float tx = rcx + (cx - rcx) * rpl[0];
            float ty = rcy + (cy - rcy) * rpl[0];
            addDiamond(bb, m, tx, ty, coreR * rpl[1], (int) rpl[2], (int) rpl[3], (int) rpl[4], (int) (alpha * 58f));
        }

        // One flush draws every quad appended since the begin call. The state changes above must
        // stay in effect until this point.
        tess.m_85914_();
        // Puts back the state changed at the start: culling, depth write, depth test and the
        // default blend function, so later GUI drawing is not affected.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** 横向光束：从 (cx,cy) 沿 x 偏移 xOff，起点半高 length、不透明，末端收窄到 15% 并完全透明。 */
    private static void addHorizontalBeam(BufferBuilder bb, Matrix4f m,
                                           float cx, float cy, float xOff, float length,
                                           int r, int gr, int bl, int baseAlpha) {
        float endX = cx + xOff;
        float taperH = 0.15f;
        // The first two vertices form the full-height, opaque edge at the center. The last two
        // form the narrow, transparent far edge, so colour and height both taper along the beam.
        bb.m_252986_(m, cx, cy - length, 0f).m_6122_(r, gr, bl, baseAlpha).m_5752_();
        bb.m_252986_(m, cx, cy + length, 0f).m_6122_(r, gr, bl, baseAlpha).m_5752_();
        bb.m_252986_(m, endX, cy + length * taperH, 0f).m_6122_(r, gr, bl, 0).m_5752_();
        bb.m_252986_(m, endX, cy - length * taperH, 0f).m_6122_(r, gr, bl, 0).m_5752_();
    }

    /** 纵向光束：从 (cx,cy) 沿 y 偏移 yOff，起点半宽 length、不透明，末端收窄到 15% 并完全透明。 */
    private static void addVerticalBeam(BufferBuilder bb, Matrix4f m,
                                         float cx, float cy, float yOff, float length,
                                         int r, int gr, int bl, int baseAlpha) {
        float endY = cy + yOff;
        float taperW = 0.15f;
        // The opaque, full-width edge lies on the center row. The far edge at endY is 15% as wide
        // and transparent, like the horizontal beam turned on its side.
        bb.m_252986_(m, cx - length, cy, 0f).m_6122_(r, gr, bl, baseAlpha).m_5752_();
        bb.m_252986_(m, cx - length * taperW, endY, 0f).m_6122_(r, gr, bl, 0).m_5752_();
        bb.m_252986_(m, cx + length * taperW, endY, 0f).m_6122_(r, gr, bl, 0).m_5752_();
        bb.m_252986_(m, cx + length, cy, 0f).m_6122_(r, gr, bl, baseAlpha).m_5752_();
    }

    /** 外层菱形四个顶点完全透明，内层正方形（半边 0.42×radius）使用给定的不透明度。 */
    private static void addDiamond(BufferBuilder bb, Matrix4f m,
                                    float cx, float cy, float radius,
                                    int r, int g, int b, int alpha) {
        // Eight vertices make two separate quads in QUADS mode: first the transparent diamond,
        // then an axis-aligned square that carries the colour.
        bb.m_252986_(m, cx - radius, cy, 0f).m_6122_(r, g, b, 0).m_5752_();
        bb.m_252986_(m, cx, cy + radius, 0f).m_6122_(r, g, b, 0).m_5752_();
        bb.m_252986_(m, cx + radius, cy, 0f).m_6122_(r, g, b, 0).m_5752_();
        bb.m_252986_(m, cx, cy - radius, 0f).m_6122_(r, g, b, 0).m_5752_();
        float half = radius * 0.42f;
        bb.m_252986_(m, cx - half, cy - half, 0f).m_6122_(r, g, b, alpha).m_5752_();
        bb.m_252986_(m, cx - half, cy + half, 0f).m_6122_(r, g, b, alpha).m_5752_();
        bb.m_252986_(m, cx + half, cy + half, 0f).m_6122_(r, g, b, alpha).m_5752_();
        bb.m_252986_(m, cx + half, cy - half, 0f).m_6122_(r, g, b, alpha).m_5752_();
    }
}
