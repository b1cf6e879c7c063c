/*
 * Draws square outline markers over tracked points while the elmenix camera is active and
 * attached, and hides three vanilla GUI layers in that same state. Each GUI post-render pass
 * measures the real frame interval and passes it to TrackedPositions.interpolate. Each returned
 * point then goes through the type filter, a 300-block range check, projection through the
 * RenderContext view-projection matrix, an on-screen check and, for points not of type 0, a block
 * raycast; only points that pass all of these get a colored box. The static hostilesVisible flag,
 * flipped by toggleHostilesVisible, filters type-2 points and sets the color of the bottom-left
 * hint text.
 */
package com.elmenix.ac130.client;

import com.elmenix.ac130.core.RenderContext;
import com.elmenix.ac130.core.TrackedPositions;
import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.KeyBindings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 载具视角下的实体标识框 HUD：按目标类型着色，位置取自 {@link TrackedPositions} 的插值结果。
 */
@EventBusSubscriber(modid = "ac130", value = Dist.CLIENT)
public final class MarkerHud {

    /** 标识框边框粗细（像素）。 */
    private static final int BORDER_THICKNESS = 2;

    /** 类型 2 的目标是否显示（关则不画）。 */
    private static boolean hostilesVisible = true;

    /** 上一帧渲染时刻（纳秒），用于位置插值的帧间隔；0 表示尚未渲染过。 */
    private static long lastFrameNanos = 0L;

    private MarkerHud() {}

    public static boolean isHostilesVisible() { return hostilesVisible; }

    /**
     * onRenderGui reads the flag on every pass, so a flip shows on the next GUI frame, both in the
     * markers and in the hint color.
     */
    public static void toggleHostilesVisible() { hostilesVisible = !hostilesVisible; }

    /** 接管 GUI 渲染层。 */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Pre event) {
        // The three vanilla layers are hidden only while the elmenix camera is active and not
        // detached; in every other case the event passes through untouched.
        if (!Ac130CameraController.isActive() || Ac130CameraController.isDetached()) return;
        // 载具视角：压掉经验条/坐骑跳跃条/道具名。
        net.minecraft.resources.ResourceLocation id = event.getName();
        // Layers are matched by their ResourceLocation id, so every other layer keeps rendering.
        if (id.equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_BAR)
                || id.equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.JUMP_METER)
                || id.equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.SELECTED_ITEM_NAME)) {
            // Cancelling the Pre event stops only this layer from drawing for this frame; the
            // check runs again on the next frame.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // RenderContext must also be active, because the view-projection matrix and camera
        // position used below come from it.
        if (!Ac130CameraController.isActive() || Ac130CameraController.isDetached() || !RenderContext.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        // The level and player are needed for the block raycast in hasClearLineOfSight.
        if (mc.level == null || mc.player == null) return;

        Matrix4f viewProjection = RenderContext.getViewProjection();
        Vec3 cam = RenderContext.getCameraPosition();
        GuiGraphics g = event.getGuiGraphics();
        int width = g.guiWidth();
        int height = g.guiHeight();

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Squared distances avoid a square root: 300 blocks gives 90000.
        double maxDistSq = 300.0 * 300.0;
        // half is the box half-size in GUI pixels, so each marker is 28 by 28 and the on-screen
        // margin below is widened by the same 14.
        int half = 14;

        // 用真实帧间隔推进位置插值。
        long frameNow = System.nanoTime();
        // On the first frame there is no previous timestamp, so a nominal 1/60 s is used. Frames
        // 16,666,667 ns apart give about 0.0167 s.
        float frameDt = lastFrameNanos == 0L ? 1.0f / 60.0f
                : (frameNow - lastFrameNanos) / 1_000_000_000.0f;
        // The timestamp is stored before clamping, so the next frame measures from the real
        // previous frame.
        lastFrameNanos = frameNow;
        // Clamping to [0, 0.1] s means a 2 s stall advances the interpolation by only 0.1 s.
        float frameSec = net.minecraft.util.Mth.clamp(frameDt, 0.0f, 0.1f);

        for (TrackedPositions.TrackedPoint tp : TrackedPositions.interpolate(frameSec)) {
            // Hidden type-2 points are skipped before any projection or raycast work.
            if (tp.type() == 2 && !hostilesVisible) continue;
            boolean fixGeometry = tp.type() == 0;
            // 类型 0：绿；类型 1：红；其余：橙。
            int rgb = switch (tp.type()) {
                case 0 -> 0xFF35E06A;
                case 1 -> 0xFFFF3B30;
                default -> 0xFFFF9500;
            };

            // 目标点：半高处用于投影，0.9 高处作为第二个遮挡检测点。
            Vec3 worldMid = tp.getPosition().add(0.0, tp.height() * 0.5, 0.0);
            // For a point of height 1.8, the mid sample sits 0.9 above the position and the upper
            // sample 1.62 above it.
            Vec3 worldEye = tp.getPosition().add(0.0, tp.height() * 0.9, 0.0);
            // The range test uses the mid sample against the camera position.
            if (worldMid.distanceToSqr(cam) > maxDistSq) continue;

            // Projection uses the mid sample, so the box is centred on half the point's height.
            double[] screen = projectToScreen(viewProjection, cam, worldMid, width, height);
            if (screen == null) continue; // 在相机后

            // Screen coordinates are rounded to whole GUI pixels so the box edges line up with
            // fill calls.
            int sx = (int) Math.round(screen[0]);
            int sy = (int) Math.round(screen[1]);
            // 屏幕裁剪边界按框半宽略放宽。
            if (sx < -half || sx > width + half || sy < -half || sy > height + half) continue;

            // 类型 0 不做遮挡检测；其余需任一身体点无方块遮挡。
            if (!fixGeometry && !hasClearLineOfSight(mc.level, mc.player, cam, worldMid, worldEye)) continue;

            // The box is drawn only after all the filters above have passed.
            drawMarkerBox(g, sx, sy, half, rgb);
        }

        // 左下角的显示开关提示。
        drawToggleHint(g, mc, height);
    }

    /** 左下角常驻显示切换提示与当前开关状态（小字、贴边）。 */
    private static void drawToggleHint(GuiGraphics g, Minecraft mc, int height) {
        // With no font there is nothing to draw, so the hint is skipped for this frame.
        var font = mc.font;
        if (font == null) return;
        // The key name is filled into the translated text, so the hint follows the current binding
        // of hostilesKey.
        net.minecraft.network.chat.MutableComponent text = net.minecraft.network.chat.Component.translatable(
                "ac130.hud.toggle_hostiles",
                KeyBindings.hostilesKey.getTranslatedKeyMessage());
        // 缩小绘制：缩放矩阵把字号、坐标一起乘 0.75。
        final float s = 0.75f;
        int color = hostilesVisible ? 0xFF9A6B33 : 0xFF4A4A4A; // 开：琥珀色；关：偏灰
        var ps = g.pose();
        ps.pushPose();
        ps.scale(s, s, 1.0f);
        int x = Math.round(8.0f);
        // The y target is divided by s because the pose is scaled. With height 240, (240 - 11) /
        // 0.75 = 305.33, rounded to 305, which lands at 228.75 on screen; likewise x = 8 lands at
        // 6.
        int y = Math.round((height - 11) / s);
        g.drawString(font, text, x, y, color, false);
        // Popping the pose keeps the 0.75 scale from leaking into GUI drawing that happens later.
        ps.popPose();
    }

    /**
     * 把世界点按当前 MVP 投影到屏幕像素。
     * @return {@code {x, y}}；点在相机后或投影退化时返回 null。
     */
    private static double[] projectToScreen(Matrix4f viewProjection, Vec3 cam, Vec3 worldPoint, int width, int height) {
        // The point is made relative to the camera before the transform, so viewProjection must
        // map camera-relative positions; this also keeps the float values small.
        Vector4f clip = new Vector4f(
                (float) (worldPoint.x - cam.x),
                (float) (worldPoint.y - cam.y),
                (float) (worldPoint.z - cam.z),
                1.0f);
        viewProjection.transform(clip);
        float w = clip.w();
        // A w at or below 1e-4 means the point is on or behind the camera plane; dividing by it
        // would flip or blow up the result.
        if (w <= 1.0e-4f) return null;
        float ndcX = clip.x() / w;
        float ndcY = clip.y() / w;
        // NDC x from -1 to 1 maps to 0 to width; ndcX = 0 gives width / 2.
        double sx = (ndcX * 0.5 + 0.5) * width;
        // The y axis is flipped because NDC y points up but GUI y grows downward: ndcY = 1 gives
        // 0, the top edge.
        double sy = (1.0 - (ndcY * 0.5 + 0.5)) * height;
        return new double[] { sx, sy };
    }

    /**
     * 起点到目标点是否无遮挡。任一目标点的射线未命中方块碰撞箱即视为可见（忽略流体）。
     */
    private static boolean hasClearLineOfSight(ClientLevel level, Entity player, Vec3 start, Vec3 ... targets) {
        // Returns at the first target that is not blocked, so the order of targets affects only
        // how many raycasts run.
        for (Vec3 target : targets) {
            ClipContext ctx = new ClipContext(
                    start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
            // Rays test block collision shapes and ignore fluids, with the player passed as the
            // context entity.
            if (level.clip(ctx).getType() == HitResult.Type.MISS) return true;
        }
        // Reached when every ray hits a block, and also when no targets are passed.
        return false;
    }

    /**
     * Draws four strips BORDER_THICKNESS wide. Center (100, 100) with half 14 spans 86 to 114 on
     * both axes, and the strips overlap at the corners.
     */
    private static void drawMarkerBox(GuiGraphics g, int centerX, int centerY, int half, int color) {
        int left = centerX - half;
        int top = centerY - half;
        int right = centerX + half;
        int bottom = centerY + half;
        g.fill(left, top, right, top + BORDER_THICKNESS, color);
        g.fill(left, bottom - BORDER_THICKNESS, right, bottom, color);
        g.fill(left, top, left + BORDER_THICKNESS, bottom, color);
        g.fill(right - BORDER_THICKNESS, top, right, bottom, color);
    }
}
