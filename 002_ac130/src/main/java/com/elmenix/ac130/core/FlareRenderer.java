/*
 * Draws a screen-space lens flare over each missile position whenever the HUD is rendered. render
 * first checks that a level exists, that RenderContext reports a captured camera, and that thermal
 * mode is off. It then asks BallisticEffects for missile positions. Each position gets a
 * flickering strength, a distance fade and a projection to GUI coordinates. drawFlare then puts
 * tapered streaks, star bursts and ghost flares into one quad batch, drawn with additive blending.
 * Skip reasons go through a shared set, so each distinct message is logged once.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class FlareRenderer {
    /**
     * Nominal flare strength before flicker; flicker moves it by up to 30 percent either way.
     */
    private static final float BASE_SIZE = 0.22F;
    /**
     * Up to this camera distance the flare keeps full brightness; between here and FAR_DISTANCE,
     * fadeFactor eases it down to MIN_BRIGHTNESS.
     */
    private static final double NEAR_DISTANCE = 160.0D;
    private static final double FAR_DISTANCE = 420.0D;
    /**
     * Brightness multiplier at FAR_DISTANCE and beyond, so a flare never fades out completely
     * within the 900-block cutoff used in render.
     */
    private static final float MIN_BRIGHTNESS = 0.09F;

    // 炫光尺寸：程序化十字/星爆，随强度放大。
    private static final float GLOW_BASE_SIZE = 2.8F;
    private static final float GLOW_SIZE_SCALE = 15.4F;
    private static final float STREAK_RATIO = 0.32F;
    private static final float STREAK_GROWTH = 0.67F;
    private static final float HALO_BASE_SIZE = 1.4F;
    private static final float HALO_SIZE_SCALE = 7.7F;

    // 炫光颜色的 RGB 通道（0-255），暖色系。
    // 横向炫光条（温暖橙琥珀）
    private static final int COLOR_RED_MAX = 255;
    private static final int COLOR_GREEN_WARM = 196;
    private static final int COLOR_BLUE_WARM = 92;
    private static final int COLOR_ALPHA_FULL = 255;
    // 核心条（暖金白）
    private static final int COLOR_GREEN_CORE = 238;
    private static final int COLOR_BLUE_CORE = 186;
    private static final int COLOR_ALPHA_GLOW = 255;
    // 竖直热线（琥珀橙）
    private static final int COLOR_GREEN_HALO = 210;
    private static final int COLOR_BLUE_HALO = 130;

    // 专门记录“为什么没画 / 什么时候开始画”，同一状态只记一次，日志不刷屏。
    private static final Set<String> loggedStates = ConcurrentHashMap.newKeySet();

    private FlareRenderer() {
    }

    /**
     * Writes the message only when key is new to loggedStates; Set.add returns false for a key
     * already present, so repeats stay silent until the set is cleared.
     */
    private static void logOnce(String key, String message) {
        if (loggedStates.add(key)) {
            AC130Mod.LOGGER.info("[AC130][flare] {}", message);
        }
    }

    /**
     * The reason text itself is the key, so a reason that embeds a changing value, such as the
     * rounded distance, logs again for each new value.
     */
    private static void logNotRendered(String reason) {
        logOnce(reason, "未渲染，原因：" + reason);
    }

    /**
     * Forgets every logged key so each reason can be reported again, and writes one recovery line
     * only if something had been logged.
     */
    private static void resetLogState() {
        if (!loggedStates.isEmpty()) {
            loggedStates.clear();
            AC130Mod.LOGGER.info("[AC130][flare] 已正常渲染。");
        }
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // project and the distance check both read from RenderContext, so nothing is drawn until
        // it reports a captured camera.
        if (!RenderContext.isActive()) {
            logNotRendered("CameraCapture 无效（AFTER_PARTICLES 阶段没抓到矩阵）");
            return;
        }

        if (ThermalMode.isThermalActive()) {
            logNotRendered("热成像开启中，按设计跳过（按 X 关掉热成像即可看到）");
            return;
        }

        Vec3 cameraPos = RenderContext.getCameraPosition();
        int guiWidth = graphics.guiWidth();
        int guiHeight = graphics.guiHeight();

        // The same partialTick goes to flicker below, so the positions and the flare animation use
        // the same frame time.
        List<Vec3> missiles = BallisticEffects.getMissilePositions(partialTick);
        if (missiles.isEmpty()) {
            return;
        }
        // Each missile is handled on its own; a skip reason for one does not stop the others.
        for (Vec3 pos : missiles) {
            // flicker returns a value in [-1, 1], so this lies between 0.22 × 0.7 = 0.154 and 0.22
            // × 1.3 = 0.286.
            float baseStrength = BASE_SIZE * (1.0F + 0.3F * flicker(minecraft, partialTick, pos));
            if (baseStrength <= 0.01F) {
                continue;
            }

            double distance = pos.distanceTo(cameraPos);
            // Flares more than 900 blocks away are skipped outright, even though fadeFactor
            // already holds them at MIN_BRIGHTNESS past FAR_DISTANCE.
            if (distance > 900.0D) {
                logNotRendered("导弹离相机 " + (int) distance + " 格，超过 900 格上限");
                continue;
            }

            // project returns null only for points at or behind the camera plane; points in front
            // but outside the view still get coordinates off the canvas and are drawn there.
            double[] screen = project(pos);
            if (screen == null) {
                logNotRendered("喷口在相机背后，投影不出来");
                continue;
            }

            // Keyed by the constant "drawing", so only the first drawn flare is logged until
            // loggedStates is cleared; the strength shown is the faded value passed to drawFlare.
            logOnce("drawing", String.format("已绘制：屏幕(%.0f, %.0f) / 画布(%d x %d) / 强度 %.3f / 距离 %.0f 格  ← 坐标落在画布内才是对的",
                screen[0], screen[1], guiWidth, guiHeight, baseStrength * fadeFactor(distance), distance));
            drawFlare(graphics, (float) screen[0], (float) screen[1], baseStrength * fadeFactor(distance), guiWidth, guiHeight);
        }
    }

    /**
     * Smoothstep fade: 1 up to NEAR_DISTANCE, then an eased drop to MIN_BRIGHTNESS at
     * FAR_DISTANCE. At 290 blocks t = 0.5, smooth = 0.5, and the factor is 1 + 0.5 × (0.09 − 1) =
     * 0.545.
     */
    private static float fadeFactor(double distance) {
        if (distance <= NEAR_DISTANCE) {
            return 1.0F;
        }

        float t = (float) Mth.clamp((distance - NEAR_DISTANCE) / (FAR_DISTANCE - NEAR_DISTANCE), 0.0D, 1.0D);
        // 3t² − 2t³ has zero slope at both ends, so the fade starts and finishes without a visible
        // kink.
        float smooth = t * t * (3.0F - 2.0F * t);
        return Mth.lerp(smooth, 1.0F, MIN_BRIGHTNESS);
    }

    /**
     * Sums three sines at different rates with weights 0.5, 0.32 and 0.18, which add up to 1, so
     * the result always stays within [-1, 1].
     */
    private static float flicker(Minecraft minecraft, float partialTick, Vec3 pos) {
        // 游戏 tick 值大时 float 精度会吞掉小数。取模成一个小环（4096 tick ≈ 3.4 分钟），
        // 不丢亚 tick 精度。
        float time = (minecraft.level.getGameTime() % 4096L) + partialTick + (float) ((pos.x + pos.z) * 0.37D);
        // The (x + z) × 0.37 term in time shifts the phase by position, so missiles at different
        // spots do not flicker in step.
        float a = Mth.sin(time * 0.9F);
        float b = Mth.sin(time * 2.7F);
        float c = Mth.sin(time * 6.1F);
        return a * 0.5F + b * 0.32F + c * 0.18F;
    }

    /**
     * Turns a world position into GUI-scaled screen coordinates with the view-projection matrix
     * from RenderContext, or returns null when the point is not in front of the camera.
     */
    private static double[] project(Vec3 worldPos) {
        Matrix4f viewProjection = RenderContext.getViewProjection();
        Vec3 camPos = RenderContext.getCameraPosition();

        // The camera position is subtracted in double before the float cast, so the matrix works
        // on small camera-relative offsets and precision holds far from the world origin.
        Vector4f clip = new Vector4f(
                (float) (worldPos.x - camPos.x),
                (float) (worldPos.y - camPos.y),
                (float) (worldPos.z - camPos.z),
                1.0F
        );
        viewProjection.transform(clip);

        // A w at or below zero means the point is behind the camera; the small positive floor also
        // avoids dividing by a near-zero w.
        if (clip.w() <= 0.0001F) {
            return null;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Perspective divide to normalized device coordinates, where the visible range is -1 to 1
        // on each axis.
        double ndcX = clip.x() / clip.w();
        double ndcY = clip.y() / clip.w();
        // Maps NDC x from [-1, 1] to [0, width]. y is flipped because NDC y points up while GUI y
        // grows downward, so NDC (0, 0) lands at the canvas centre.
        double screenX = (ndcX * 0.5D + 0.5D) * minecraft.getWindow().getGuiScaledWidth();
        double screenY = (1.0D - (ndcY * 0.5D + 0.5D)) * minecraft.getWindow().getGuiScaledHeight();
        return new double[]{ screenX, screenY };
    }

    /**
     * Puts every piece of one flare into a single QUADS batch; each helper adds whole quads of
     * four vertices, as QUADS mode requires. Sizes and most alpha values scale with strength: at
     * strength 0.22 the outer streak alpha is (int)(215 × 0.22) = 47.
     */
    private static void drawFlare(GuiGraphics graphics, float x, float y, float strength, int guiWidth, int guiHeight) {
        // 把之前通过 GuiGraphics 画的 UI 先冲到 GL。
        graphics.flush();

        // Vertices go through the current GUI pose, so the flare follows any transform already
        // applied to graphics.
        Matrix4f matrix = graphics.pose().last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE is additive blending: each piece brightens what lies behind it in
        // proportion to its vertex alpha, and overlapping layers add up.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // 炫光是屏幕空间的加法自发光，不需要深度。
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // 四边形朝向任意，关掉背面剔除。
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Resets any tint left by earlier draws so vertex colours come through unchanged.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        BufferBuilder builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Streak length scales with canvas width: at 480 wide and strength 0.22, halfWidth = 480 ×
        // (0.32 + 0.67 × 0.22) ≈ 224 pixels per side.
        float halfWidth = guiWidth * (STREAK_RATIO + STREAK_GROWTH * strength);
        // At strength 0.22 the streak half-height is 1.4 + 7.7 × 0.22 ≈ 3.1 pixels.
        float halfHeight = HALO_BASE_SIZE + HALO_SIZE_SCALE * strength;

        // 两道横向炫光条 + 两道更短更粗的核心条。
        addHorizontalGlow(builder, matrix, x, y, -halfWidth, halfHeight, COLOR_RED_MAX, COLOR_GREEN_WARM, COLOR_BLUE_WARM, (int) (215.0F * strength));
        // A negative length grows the streak to the left and a positive one to the right, both
        // starting from the flare centre.
        addHorizontalGlow(builder, matrix, x, y, halfWidth, halfHeight, COLOR_RED_MAX, COLOR_GREEN_WARM, COLOR_BLUE_WARM, (int) (215.0F * strength));
        float coreHalfWidth = halfWidth * 0.28F;
        addHorizontalGlow(builder, matrix, x, y, -coreHalfWidth, halfHeight * 1.5F, COLOR_RED_MAX, COLOR_GREEN_CORE, COLOR_BLUE_CORE, (int) (235.0F * strength));
        addHorizontalGlow(builder, matrix, x, y, coreHalfWidth, halfHeight * 1.5F, COLOR_RED_MAX, COLOR_GREEN_CORE, COLOR_BLUE_CORE, (int) (235.0F * strength));
        // 细窄竖直热线。
        float vbar = halfWidth * 0.11F;
        // Here the signed length is vertical and the width argument is halfHeight × 0.8; with
        // halfWidth ≈ 224 the spikes reach about 24.7 pixels up and down.
        addVerticalGlow(builder, matrix, x, y, -vbar, halfHeight * 0.8F, COLOR_RED_MAX, COLOR_GREEN_HALO, COLOR_BLUE_HALO, (int) (140.0F * strength));
        addVerticalGlow(builder, matrix, x, y, vbar, halfHeight * 0.8F, COLOR_RED_MAX, COLOR_GREEN_HALO, COLOR_BLUE_HALO, (int) (140.0F * strength));

        // 程序化星爆：多层外晕由大到小叠加，最内层是白核。
        float glowSize = GLOW_BASE_SIZE + GLOW_SIZE_SCALE * strength;
        // With additive blending the draw order of these layers does not change the result; only
        // the sum of their alphas does.
        addStarBurst(builder, matrix, x, y, glowSize * 4.2F, COLOR_RED_MAX, 150, 70, (int) (26.0F * strength));
        addStarBurst(builder, matrix, x, y, glowSize * 2.6F, COLOR_RED_MAX, 190, 120, (int) (80.0F * strength));
        addStarBurst(builder, matrix, x, y, glowSize * 1.5F, COLOR_RED_MAX, 225, 170, (int) (155.0F * strength));
        addStarBurst(builder, matrix, x, y, glowSize, COLOR_RED_MAX, 250, 235, (int) (240.0F * strength));
        // The innermost core uses full alpha whatever the strength, so the flare centre always
        // stays bright.
        addStarBurst(builder, matrix, x, y, glowSize * 0.45F, COLOR_RED_MAX, 255, 255, COLOR_ALPHA_FULL);
        // 沿屏幕中心到炫光的连线散落几个镜头耀斑。
        float cx = guiWidth * 0.5F;
        // Each ghost sits at centre + (flare − centre) × factor: 1 is on the flare, 0 is the
        // screen centre, and negative factors fall on the opposite side. For a flare at (400, 100)
        // on a 480 × 270 canvas, factor −0.35 puts a ghost at (184, 147.25).
        float cy = guiHeight * 0.5F;
        // Each row holds the position factor, the size relative to glowSize, then red, green and
        // blue.
        float[][] streaks = {
            {-0.35F, 0.55F, COLOR_RED_MAX, 180, 90},
            {0.62F, 0.30F, COLOR_RED_MAX, 205, 130},
            {1.45F, 0.22F, COLOR_RED_MAX, 160, 60},
            {-0.85F, 0.18F, COLOR_RED_MAX, 220, 160},
        };
        for (float[] streak : streaks) {
            float sx = cx + (x - cx) * streak[0];
            float sy = cy + (y - cy) * streak[0];
            addStarBurst(builder, matrix, sx, sy, glowSize * streak[1], (int) streak[2], (int) streak[3], (int) streak[4], (int) (58.0F * strength));
        }

        // Every path above adds vertices, so the batch is never empty when built.
        MeshData mesh = builder.buildOrThrow();
        BufferUploader.drawWithShader(mesh);
        // Undoes each state change made before the batch, returning to culling, depth writes,
        // depth testing and the default blend.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Builds one tapering quad from the centre. At the centre it is 2 × halfHeight tall with the
     * given alpha; at the tip it narrows to 15 percent of that with zero alpha. Colour
     * interpolation then fades it out along its length.
     */
    private static void addHorizontalGlow(BufferBuilder builder, Matrix4f matrix, float centerX, float centerY, float length, float halfHeight, int red, int green, int blue, int alpha) {
        float right = centerX + length;
        float taper = 0.15F * halfHeight;
        builder.addVertex(matrix, centerX, centerY - halfHeight, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, centerX, centerY + halfHeight, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, right, centerY + taper, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, right, centerY - taper, 0.0F).setColor(red, green, blue, 0);
    }

    /**
     * The same taper as addHorizontalGlow turned vertical: length is the signed vertical extent
     * (positive goes down the screen), and halfWidth is the half-width at the centre.
     */
    private static void addVerticalGlow(BufferBuilder builder, Matrix4f matrix, float centerX, float centerY, float length, float halfWidth, int red, int green, int blue, int alpha) {
        float bottom = centerY + length;
        float taper = 0.15F * halfWidth;
        builder.addVertex(matrix, centerX - halfWidth, centerY, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, centerX - taper, bottom, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, centerX + taper, bottom, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, centerX + halfWidth, centerY, 0.0F).setColor(red, green, blue, alpha);
    }

    // 画一个程序化星爆：外层菱形加内层实心方形核心。
    private static void addStarBurst(BufferBuilder builder, Matrix4f matrix, float cx, float cy, float halfSize, int red, int green, int blue, int alpha) {
        // 外层菱形，四个顶点都是透明的
        builder.addVertex(matrix, cx - halfSize, cy, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, cx, cy + halfSize, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, cx + halfSize, cy, 0.0F).setColor(red, green, blue, 0);
        builder.addVertex(matrix, cx, cy - halfSize, 0.0F).setColor(red, green, blue, 0);

        // 内层更小的实心方形核心。
        float diag = halfSize * 0.42F;
        // The core square has half-side 0.42 × halfSize, so halfSize 10 gives a square 8.4 pixels
        // across inside the diamond. All four corners share one alpha, so the core is flat rather
        // than graded.
        builder.addVertex(matrix, cx - diag, cy - diag, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, cx - diag, cy + diag, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, cx + diag, cy + diag, 0.0F).setColor(red, green, blue, alpha);
        builder.addVertex(matrix, cx + diag, cy - diag, 0.0F).setColor(red, green, blue, alpha);
    }
}
