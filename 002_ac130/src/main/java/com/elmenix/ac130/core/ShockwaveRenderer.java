/*
 * Keeps a short list of shockwaves and turns them, once per frame, into a flat float array for a
 * screen distortion effect. spawn adds waves and tick ages and removes them. buildWaveData
 * projects the waves, in spawn order, through the camera matrix from RenderContext and fills up to
 * four 12-float slots. It stores the inverted view-projection matrix whenever at least one wave is
 * written. The array and the matrix are shared objects that each build overwrites. Each reason for
 * drawing nothing is logged only once, until clearMissingLog resets the set.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** 扭曲冲击波的每帧簿记。{@link #spawn} 注册一道冲击波；
 *  {@link #buildWaveData} 把当前投影到屏幕空间的冲击波写入数据数组（{@link #getWaveData}），
 *  并保存投影矩阵的逆矩阵（{@link #getInverseMatrix}）。 */
public final class ShockwaveRenderer {
    private ShockwaveRenderer() {}

    /** 一次最多输出的冲击波道数。 */
    public static final int MAX_WAVES_RENDERED = 4;
    /** 每道冲击波占用的 float 槽数：
     *  [dx,dy,dz,radius, screenX,screenY, bandHalf, strength, spatialP0, angle, 0, 0]
     *  总长 = MAX_WAVES_RENDERED * FLOATS_PER_WAVE = 48。 */
    public static final int FLOATS_PER_WAVE = 12;
    /**
     * Peak distortion strength. A wave reaches it only at u = 0 and with a screen radius of at
     * least 0.12.
     */
    private static final float MAX_DISTORTION = 0.016f;
    /** 屏幕半径（0..1 比例）小于该值的冲击波跳过。 */
    private static final float MIN_SCREEN_RADIUS = 0.012f;

    /**
     * age counts ticks from 0, and the wave is removed once age passes lifetime.
     */
    static final class Wave {
        double ox, oy, oz;   // 世界坐标
        float maxRadius;     // 最大世界半径
        float angle;         // 随机角度（弧度）
        int age, lifetime;
    }

    private static final List<Wave> waves = new ArrayList<>();
    private static final Random random = new Random();
    /** 最近一次投影矩阵的逆矩阵。 */
    private static final Matrix4f inverseViewProj = new Matrix4f();

    /**
     * The array is reused and zeroed at the start of every build, so unused slots and the last two
     * floats of each wave stay 0.
     */
    private static final float[] waveData = new float[MAX_WAVES_RENDERED * FLOATS_PER_WAVE];

    /** 记录未渲染的原因，每种原因只打印一次。 */
    private static final Set<String> missingReasons =
            ConcurrentHashMap.newKeySet();
    public static void logMissing(String reason) {
        // Set.add returns false for a reason that was already logged, so a failure that repeats
        // every frame prints only once.
        if (missingReasons.add(reason)) {
            AC130Mod.LOGGER.info("[AC130][shockwave] 未渲染，原因：{}", reason);
        }
    }
    /** 正常渲染后清空已记录的原因，下次出问题时重新打印。 */
    public static void clearMissingLog() {
        if (!missingReasons.isEmpty()) {
            missingReasons.clear();
            AC130Mod.LOGGER.info("[AC130][shockwave] 已正常渲染。");
        }
    }

    /** 登记一道冲击波（最多保留 8 道，超出时移除最早的）。 */
    public static void spawn(Vec3 pos, float explosionRadius) {
        // Removing index 0 drops the oldest wave, so at most 8 waves are kept.
        if (waves.size() >= 8) waves.remove(0);
        Wave w = new Wave();
        w.ox = pos.x; w.oy = pos.y; w.oz = pos.z;
        w.maxRadius = explosionRadius * 11.0f;
        // Example: an explosion radius of 4 gives maxRadius 44 and a lifetime of 12 + 16 = 28
        // ticks.
        w.lifetime = (int) (12 + explosionRadius * 4);
        w.angle = (float) (random.nextDouble() * Math.PI * 2.0);
        waves.add(w);
    }

    /** 每 tick 推进所有冲击波。 */
    public static void tick() {
        // Walking backwards lets remove(i) run without skipping the next element.
        for (int i = waves.size() - 1; i >= 0; i--) {
            // Because of the pre-increment, a wave with lifetime 28 is removed on its 29th tick.
            if (++waves.get(i).age > waves.get(i).lifetime) waves.remove(i);
        }
    }

    /** 清除全部冲击波。 */
    public static void clear() { waves.clear(); }

    /** 是否没有冲击波。 */
    public static boolean isEmpty() { return waves.isEmpty(); }

    /** 把当前投影的冲击波写入数据数组，返回实际道数。
     *  相机矩阵来自 {@link RenderContext}，有结果时保存其逆矩阵。 */
    public static int buildWaveData(float partialTick) {
        Arrays.fill(waveData, 0.0f);
        if (waves.isEmpty()) return 0;
        // 没拿到相机矩阵时无法投影
        if (!RenderContext.isActive()) {
            logMissing("CameraCapture 无效（AFTER_PARTICLES 阶段没抓到矩阵）");
            return 0;
        }

        Matrix4f viewProj = RenderContext.getViewProjection();
        Vec3 camPos = RenderContext.getCameraPosition();

        int count = 0;
        for (Wave w : waves) {
            if (count >= MAX_WAVES_RENDERED) break;
            // Adding partialTick makes the radius grow smoothly between ticks.
            float tNorm = w.age + partialTick;
            float u = Mth.clamp(tNorm / (w.lifetime + 1.0f), 0.0f, 1.0f);
            // The 0.4 power makes the ring grow fast at first and then slow down. At u = 0.5 the
            // radius is already about 76% of maxRadius (0.5^0.4 ≈ 0.758).
            double chaseR = w.maxRadius * Math.pow(u, 0.4);
            if (chaseR < 0.05) continue;

            double dx = w.ox - camPos.x, dy = w.oy - camPos.y, dz = w.oz - camPos.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 0.001 || dist <= chaseR) continue;     // 相机在球心或球内

            // ---- 世界→屏幕投影：球心与球面边缘点的屏幕坐标 ----
            Vec3 center = new Vec3(w.ox, w.oy, w.oz);
            Vec3 normal = new Vec3(dx / dist, dy / dist, dz / dist);
            // Crossing the view direction with world up, and then crossing again, gives a unit
            // vector perpendicular to the line of sight that stays as close to world up as
            // possible. The x-axis fallback covers a view straight up or down, where the first
            // cross product is zero.
            Vec3 up = normal.cross(new Vec3(0, 1, 0));
            if (up.lengthSqr() < 1e-6) up = normal.cross(new Vec3(1, 0, 0));
            up = up.normalize().cross(normal).normalize();   // 垂直于视线的方向

            // project returns null for points behind the camera, so a wave is skipped when its
            // centre or its upper edge is behind.
            float[] cScreen = project(viewProj, camPos, center);
            float[] ePlus = project(viewProj, camPos, center.add(up.scale(chaseR)));
            if (cScreen == null || ePlus == null) {
                continue;
            }

            // 屏幕半径（按 y 方向），过小则跳过
            float screenR = Math.abs(ePlus[1] - cScreen[1]);
            if (screenR < MIN_SCREEN_RADIUS) {
                continue;
            }

            // ---- 扭曲强度：随寿命衰减，并按屏幕半径缩放 ----
            float edgeDiminish = Mth.clamp(screenR / 0.12f, 0.2f, 1.0f);
            // Example: at u = 0.5 with edgeDiminish 1, str = 0.016 × 0.25 = 0.004. At full size,
            // str falls below the 0.0001 cutoff once u passes about 0.92.
            float str = MAX_DISTORTION * ((1.0f - u) * (1.0f - u)) * edgeDiminish;
            if (str < 0.0001f) continue;

            // 波环半宽（世界单位），不小于屏幕上约 0.004 所对应的长度
            double worldPerPixel = chaseR / Math.max(screenR, 0.0001f);
            // The ring half-width grows from 4.5% to 20.5% of the radius over the wave's life.
            float bandHalf = (float) Math.max(chaseR * (0.045 + 0.16 * u), 0.004 * worldPerPixel);
            float spatialP0 = 0.014f + 0.026f * u;

            int off = count * FLOATS_PER_WAVE;
            // The centre is stored relative to the camera, the same frame that project and the
            // stored inverse matrix use.
            waveData[off + 0] = (float) dx;
            waveData[off + 1] = (float) dy;
            waveData[off + 2] = (float) dz;
            waveData[off + 3] = (float) chaseR;
            waveData[off + 4] = cScreen[0];
            waveData[off + 5] = cScreen[1];
            waveData[off + 6] = bandHalf;
            waveData[off + 7] = str;
            waveData[off + 8] = spatialP0;
            waveData[off + 9] = w.angle;
            count++;
        }

        if (count > 0) {
            // The inverse is only refreshed when a wave is written. With count 0, getInverseMatrix
            // still returns the inverse from an earlier frame.
            inverseViewProj.set(viewProj).invert();
        } else {
            logMissing("有波但一道都没通过筛选（相机在球内 / 球心在镜头背后 / 屏幕半径 < 0.012）");
        }
        return count;
    }

    /** 把世界点投影到 0..1 屏幕坐标（y 向上）；点在相机背后（w 过小）时返回 null。 */
    private static float[] project(Matrix4f vp, Vec3 camPos, Vec3 world) {
        // The camera position is subtracted first, so vp must be a camera-relative view-projection
        // matrix.
        Vector4f clip = new Vector4f(
                (float) (world.x - camPos.x),
                (float) (world.y - camPos.y),
                (float) (world.z - camPos.z), 1.0f);
        vp.transform(clip);
        float w = clip.w();
        // A clip w at or below 1e-4 means the point is on or behind the camera plane, where
        // dividing would flip or blow up the coordinates.
        if (w <= 1e-4f) return null;
        // Maps NDC -1..1 to 0..1; for example, NDC x = 0.5 becomes 0.75.
        return new float[]{clip.x() / w * 0.5f + 0.5f, clip.y() / w * 0.5f + 0.5f};
    }

    // ---- 访问器 ----
    public static Matrix4f getInverseMatrix() { return inverseViewProj; }
    public static float[] getWaveData() { return waveData; }
}
