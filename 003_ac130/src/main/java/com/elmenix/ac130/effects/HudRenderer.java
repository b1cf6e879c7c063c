/*
 * Draws the gunship-view target HUD and hides some vanilla overlays, both only while ElmenixCamera
 * is active and past its intro. onRenderGui takes interpolated snapshots from EntitySmoother and
 * filters them by the hostile toggle, distance, screen bounds and line of sight. It projects each
 * remaining target with CameraOverride's view matrix, outlines it with a coloured box, and then
 * draws the toggle hint. The static showHostiles flag is shared by toggleHostiles, the box filter
 * and the label colour, and lastFrameTime carries the frame clock from one render call to the
 * next.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 炮艇视角 HUD：用 {@link CameraOverride#getViewMatrix()} 与 {@link CameraOverride#getCameraPosition()}
 * 把目标投影到屏幕并画方框，同时隐藏部分原版 HUD 元素。
 */
public final class HudRenderer {

    private HudRenderer() {
    }

    /** 炮艇视角（非开场阶段）下隐藏经验条、跳跃条和物品名。 */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        // Overlays are hidden only while the elmenix view is active and past its intro.
        if (!ElmenixCamera.isActive() || ElmenixCamera.isIntro()) return;
        // The Pre event fires once for each overlay, so canceling it skips only that overlay. The
        // rest of the vanilla HUD still draws.
        NamedGuiOverlay ol = event.getOverlay();
        if (ol == VanillaGuiOverlay.EXPERIENCE_BAR.type()
                || ol == VanillaGuiOverlay.JUMP_BAR.type()
                || ol == VanillaGuiOverlay.ITEM_NAME.type()) {
            event.setCanceled(true);
        }
    }

    /** 只画离相机 300 格以内的目标。 */
    private static final double MAX_DISTANCE_SQ = 300.0 * 300.0;
    /** 是否显示敌对目标（flags == 2）的方框，默认显示。 */
    private static boolean showHostiles = true;
    /** 上一帧的 System.nanoTime()，用于计算帧间隔；首帧按 1/60 s。 */
    private static long lastFrameTime = 0L;

    public static boolean isShowHostiles() {
        return showHostiles;
    }

    /**
     * Flipping the flag takes effect on the next frame, both for hostile boxes and for the label
     * colour.
     */
    public static void toggleHostiles() {
        showHostiles = !showHostiles;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!ElmenixCamera.isActive() || ElmenixCamera.isIntro()) return;
        // Projection depends on CameraOverride's matrix and position, so nothing is drawn unless
        // that override is also active.
        if (!CameraOverride.isActive()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Matrix4f view = CameraOverride.getViewMatrix();
        Vec3 camPos = CameraOverride.getCameraPosition();
        GuiGraphics g = event.getGuiGraphics();
        int sw = g.m_280182_();
        int sh = g.m_280206_();
        float pt = event.getPartialTick();

        double maxDistSq = MAX_DISTANCE_SQ;

        // 方框半边长（屏幕像素）。
        int iconHalf = 14;
        // 帧间隔（秒），首帧用 1/60 s，并限制在 0~0.1 s。
        long nowNs = System.nanoTime();
        float deltaSec;
        if (lastFrameTime == 0L) {
            deltaSec = 1f / 60f;
        } else {
            // Example: a 16.7 ms frame gives 0.0167 s. After a 500 ms stall the raw 0.5 s is
            // clamped to 0.1, so smoothing does not jump.
            deltaSec = (nowNs - lastFrameTime) / 1_000_000_000f;
        }
        lastFrameTime = nowNs;
        float lerpDelta = Mth.m_14036_(deltaSec, 0f, 0.1f);

        // Called once per frame with the clamped delta, before any filtering, so EntitySmoother
        // advances even when no box ends up drawn.
        java.util.List<EntitySmoother.Snapshot> snapshots = EntitySmoother.interpolate(lerpDelta);

        for (EntitySmoother.Snapshot snap : snapshots) {
            // 关闭显示时跳过敌对目标。
            if (snap.getFlags() == 2 && !showHostiles) continue;
            // flags == 0 的目标不做视线检测。
            boolean skipLosCheck = (snap.getFlags() == 0);
            // Colours are ARGB with full alpha: flags 0 green, 1 red, and any other value orange.
            int color = switch (snap.getFlags()) {
                case 0 -> 0xFF35E06A;
                case 1 -> 0xFFFF3B30;
                default -> 0xFFFF9500;
            };
            // 方框中心取目标高度的一半处。
            Vec3 pos = snap.getPosition().m_82520_(0.0, snap.getSize() * 0.5, 0.0);
            // Example: a target 250 blocks away gives 62500, which is inside the limit. At 310
            // blocks it gives 96100 and the target is skipped.
            if (pos.m_82557_(camPos) > maxDistSq) continue;

            double[] proj = worldToScreen(view, camPos, pos, sw, sh);
            if (proj == null) continue;
            int cx = (int) Math.round(proj[0]);
            int cy = (int) Math.round(proj[1]);

            // 投影点超出屏幕边距时不画。
            int margin = iconHalf;
            // A box may sit up to iconHalf px past an edge, so targets partly off screen still
            // show a clipped box.
            if (cx < -margin || cx > sw + margin || cy < -margin || cy > sh + margin) continue;

            // 其余目标需从相机能看到中心或上部（高度 0.9 处）之一。
            if (!skipLosCheck) {
                // The target stays visible if either its middle or the point at 0.9 of its size
                // can be reached, so a low wall that hides only the lower half does not drop it.
                if (!hasLineOfSight(mc.f_91073_, mc.f_91074_, camPos,
                        pos,
                        snap.getPosition().m_82520_(0.0, snap.getSize() * 0.9, 0.0))) {
                    continue;
                }
            }
            drawBox(g, cx, cy, iconHalf, color);
        }

        drawToggleLabel(g, mc, sh);
    }

    /** 在左下角显示敌对目标开关的提示文字及其按键；开启与关闭用不同颜色。 */
    private static void drawToggleLabel(GuiGraphics g, Minecraft mc, int sh) {
        if (mc.f_91062_ == null) return;
        MutableComponent text = Component.m_237110_("ac130.hud.toggle_hostiles",
                Keybinds.HOSTILES_KEY.m_90863_());
        float scale = 0.75f;
        int color = showHostiles ? 0xFF9A6B33 : 0xFF4A4A4A;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_85841_(scale, scale, 1.0f);
        int tx = Math.round(8.0f);
        // The pose is scaled by 0.75, so coordinates are divided by the scale to land at pixel sh
        // − 11. For sh = 270: 259 / 0.75 ≈ 345, which is drawn at about 258.8. tx = 8 ends up at 6
        // px.
        int ty = Math.round((sh - 7 - 4) / scale);
        g.m_280614_(mc.f_91062_, text, tx, ty, color, false);
        // Popping the pose undoes the 0.75 scale so later GUI drawing is not shrunk.
        ps.m_85849_();
    }

    /** 把世界坐标投影到屏幕像素，返回 {@code {sx, sy}}；位于相机后方时返回 null。 */
    private static double[] worldToScreen(Matrix4f view, Vec3 camPos, Vec3 worldPos, int screenWidth, int screenHeight) {
        float rx = (float) (worldPos.f_82479_ - camPos.f_82479_);
        float ry = (float) (worldPos.f_82480_ - camPos.f_82480_);
        float rz = (float) (worldPos.f_82481_ - camPos.f_82481_);
        Vector4f v = new Vector4f(rx, ry, rz, 1f);
        view.transform(v);
        if (v.w <= 1e-4) return null;
        float ndcX = v.x / v.w;
        float ndcY = v.y / v.w;
        // Maps NDC [-1, 1] to [0, size] and flips y. For example, ndcX = 0.5 on a 480 px screen
        // gives sx = 360.
        double sx = (ndcX + 1.0) * 0.5 * screenWidth;
        double sy = (1.0 - (ndcY + 1.0) * 0.5) * screenHeight;
        return new double[]{sx, sy};
    }

    private static final int BORDER_WIDTH = 2;

    /** 从相机到任一给定点的射线未被方块阻挡时返回 true。 */
    private static boolean hasLineOfSight(ClientLevel level,
                                          Entity viewer,
                                          Vec3 cameraPos,
                                          Vec3... points) {
        for (Vec3 point : points) {
            // Collider shapes block the ray but fluids are ignored, so targets under water still
            // count as visible.
            BlockHitResult hit = level.m_45547_(new ClipContext(cameraPos, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            // Returns on the first clear ray. With no points given, the loop never runs and the
            // result is false.
            if (hit.m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * The four fill rectangles overlap at the corners. The outline is 2 × half px across (28 px
     * for iconHalf 14), with edges BORDER_WIDTH px thick inside that square.
     */
    private static void drawBox(GuiGraphics g, int cx, int cy, int half, int color) {
        int x1 = cx - half, y1 = cy - half;
        int x2 = cx + half, y2 = cy + half;
        // 上、下、左、右四条边。
        g.m_280509_(x1, y1, x2, y1 + BORDER_WIDTH, color);
        g.m_280509_(x1, y2 - BORDER_WIDTH, x2, y2, color);
        g.m_280509_(x1, y1, x1 + BORDER_WIDTH, y2, color);
        g.m_280509_(x2 - BORDER_WIDTH, y1, x2, y2, color);
    }
}
