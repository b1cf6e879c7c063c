/*
 * Drives a scripted 96-tick gunship pass from static state. start fixes the heading vectors, the
 * base position and the model-derived range. Each update then advances one tick, copying the
 * current pose into the prev fields before updateState recomputes it. Render-side getters blend
 * the prev and current values by partialTick and add a sinusoidal sway, while getFadeAlpha and the
 * phase predicates read the same tick counter. update does nothing until start has set active, and
 * the pass switches itself off when tick reaches 95.
 */
package com.elmenix.ac130.effects;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 炮艇飞行路径（炮艇视角）
 *
 * <p>飞机中心沿水平航向逐刻推进；打击阶段中武器位置沿机身方向从机尾外侧移向机头，
 * 同时向右侧偏出圆周半径（{@link #radius} + {@link #RADIUS_PADDING}）。</p>
 *
 * <p>总时间线（96 ticks）：</p>
 * <ul>
 *   <li>t=0-10：淡入</li>
 *   <li>t=13：开火开始，t=13-19 淡出</li>
 *   <li>t=84-90：重新淡入</li>
 *   <li>t=90-95：再次淡出</li>
 *   <li>t=95：轨迹完成</li>
 * </ul>
 */
public final class ElmenixFlightPath {

    // =====================================================================
    //  可调参数
    // =====================================================================

    // 圆周半径的额外内边距
    private static final double RADIUS_PADDING = 1.0;

    // 武器位置的竖直偏移
    private static final double HEIGHT_OFFSET = -5.0;

    // 打击起点相对机尾的外延
    private static final double ORBIT_MARGIN = 14.0;

    // 打击终点相对机头的偏移
    private static final double CLOSE_OFFSET = -5.0;

    // 姿态角
    private static final float ROLL_START = 0.0f;
    private static final float PITCH_ANGLE = 2.0f;
    private static final float YAW_START = 0.0f;

    // 飞行速度
    private static final double SPEED = 4.2;

    // 中心位置每刻的推进量
    private static final double APPROACH_RATE = 0.15;

    // 最大倾侧量与正弦摆动幅度
    private static final float WOBBLE = 2.0f;
    /**
     * sway() weights its three sines 0.5, 0.3 and 0.2, which sum to 1, so this caps raw sway at
     * 0.8 degrees; pitch and roll then scale it by 0.7 and 1.6.
     */
    private static final double WOBBLE_AMPLITUDE = 0.8;

    // =====================================================================
    //  模型边界
    // =====================================================================
    private static double startX;
    /**
     * start fills these fields and radius from the model bounds and padding, or, when there is no
     * model, from the fallback values -62.5, 63 and 8.75 that the worked numbers below use.
     */
    private static double endX;
    private static double radius;

    // 时间进度（ticks，共 96 游戏刻，0-95）
    private static final int PHASE_RAMP_IN_END = 10;   // t=10: 淡入结束
    private static final int PHASE_FIRE_START = 13;   // t=13: 开火开始
    private static final int PHASE_FIRE_RAMP_END = PHASE_FIRE_START + 6; // t=19: 淡出结束
    /**
     * Strike movement and firing share tick 13, so isFiring and isStrikePhase turn true on the
     * same tick.
     */
    private static final int PHASE_STRIKE_START = PHASE_FIRE_START; // t=13: 打击阶段开始
    private static final int PHASE_FIRE_STOP_START = 84;     // t=84: 开始重新淡入
    private static final int PHASE_FIRE_END = PHASE_FIRE_STOP_START + 6; // t=90: 淡入结束

    // 总游戏刻 96
    private static final int PHASE_RETURN_END = 96;
    /**
     * update deactivates the path once tick reaches 95, so that tick is the last computed state
     * and also the end of getFadeAlpha's final ramp.
     */
    private static final int PHASE_FINISH = PHASE_RETURN_END - 1; // t=95: 轨迹结束

    // =====================================================================
    //  运行时状态
    // =====================================================================
    private static boolean active;
    private static int tick;

    // 方向向量（水平面，XZ）
    private static Vec3 forward = Vec3.f_82478_; // 飞行方向
    private static Vec3 right = Vec3.f_82478_; // 右侧方向
    // 目标位置 + 高度
    private static Vec3 basePosition = Vec3.f_82478_;
    // 每刻算好的武器位置
    private static Vec3 gunPosition = Vec3.f_82478_;
    // 每刻算好的 Euler 角
    private static float yaw;
    private static float pitch;
    private static float roll;
    // 上一刻的 Euler 角（插值用）
    private static float prevYaw;
    private static float prevPitch;
    private static float prevRoll;
    // 飞机中心与上一刻中心
    private static Vec3 center = Vec3.f_82478_;
    private static Vec3 prevCenter = Vec3.f_82478_;
    // 航向（度）
    private static float heading;
    // 倾侧量与上一刻倾侧量
    private static float bankAmount;
    private static float prevBankAmount;

    // 武器相对于机身中心的局部偏移（右、上、前），运行时乘以模型缩放
    private static final double[][] WEAPON_OFFSETS = {
            {14.89, -3.97, 4.12},
            {7.77,  -3.39,  6.19},
            {-7.77,  -3.39,  6.19},
            {-14.89, -3.97, 4.12},
    };

    // 尾迹偏移长度（沿飞行反方向）
    private static final double TRAIL_DISTANCE = 0.3;

    private ElmenixFlightPath() {}

    // =====================================================================
    //  开始
    // =====================================================================

    /**
     * 开始新的飞行路径
     */
    public static void start(Vec3 target, float elmenixYaw, double altitude) {
        double yawRad = Math.toRadians(elmenixYaw);
        // Yaw 0 gives forward (0,0,1) and right (1,0,0); yaw 90 gives forward (-1,0,0) and right
        // (0,0,1). Both vectors are level and of unit length.
        forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        // 右侧方向（与飞行方向垂直）
        right = new Vec3(Math.cos(yawRad), 0, Math.sin(yawRad));

        // 基准位置 = 目标 + 高度
        basePosition = target.m_82520_(0, altitude, 0);

        // 根据模型边界设置飞行范围与圆周半径
        ElmenixModel2 model = ElmenixModel2.get();
        if (model != null) {
            startX = model.getBoundsMin2();
            endX = model.getBoundsMax2();
            radius = model.getPadding();
        } else {
            double scale = 0.25;
            startX = -250.0 * scale;
            endX = 252.0 * scale;
            radius = 35.0 * scale;
        }

        tick = 0;
        active = true;
        // 立刻计算初始状态，避免第一帧闪动
        updateState(0);
        // Copying the tick-0 state into the prev fields makes the first interpolated frame equal
        // the start pose instead of blending from a previous run.
        prevCenter = center;
        prevBankAmount = bankAmount;
        prevYaw = yaw;
        prevPitch = pitch;
        prevRoll = roll;
    }

    /**
     * 停止轨迹
     */
    public static void stop() {
        active = false;
        tick = 0;
    }

    /**
     * 每游戏刻推进飞行路径
     */
    public static void update() {
        if (!active)
            return;

        // Tick advances first, the prev fields then take the last state, and updateState
        // overwrites the current values, so partialTick 0 reproduces the previous tick and 1 the
        // new one.
        tick++;
        // 保存上一刻的状态，供渲染端按 partialTick 插值
        prevCenter = center;
        prevBankAmount = bankAmount;
        prevYaw = yaw;
        prevPitch = pitch;
        prevRoll = roll;
        updateState(tick);

        // The check runs after updateState, so tick 95 is still computed before the path turns
        // itself off.
        if (tick >= PHASE_FINISH)
            active = false;
    }

    /** 是否激活 */
    public static boolean isActive() {
        return active;
    }

    /** 是否已开始开火 */
    public static boolean isFiring() {
        return active && tick >= PHASE_FIRE_START;
    }

    /** 是否尚未到 t=90 */
    public static boolean isOrbiting() {
        return active && tick < PHASE_FIRE_END;
    }

    /** 是否处于打击阶段（t=13-90） */
    public static boolean isStrikePhase() {
        // Both ends are inclusive, so tick 90 still counts here even though isOrbiting is already
        // false on it.
        return active && tick >= PHASE_STRIKE_START && tick <= PHASE_FIRE_END;
    }

    // =====================================================================
    //  查询方法
    // =====================================================================

    /**
     * 武器位置（世界坐标）
     */
    public static Vec3 getGunPosition() {
        return gunPosition;
    }

    /** Euler yaw 角 */
    public static float getYaw() {
        return yaw;
    }

    /** Euler pitch 角 */
    public static float getPitch() {
        return pitch;
    }

    /**
     * Euler yaw 角（带正弦摆动）
     */
    public static float getYawWithSway(float partialTick) {
        // Yaw uses sway phase 0 at full weight while pitch and roll use phases 1.7 and 3.1, so the
        // three axes don't swing in lockstep.
        return Mth.m_14189_(partialTick, prevYaw, yaw) + (float) sway(partialTick, 0);
    }

    /**
     * Euler pitch 角（带正弦摆动）
     */
    public static float getPitchWithSway(float partialTick) {
        return Mth.m_14179_(partialTick, prevPitch, pitch) + (float) sway(partialTick, 1.7) * 0.7f;
    }

    /**
     * Euler roll 角（带正弦摆动）
     */
    public static float getRollWithSway(float partialTick) {
        return Mth.m_14179_(partialTick, prevRoll, roll) + (float) sway(partialTick, 3.1) * 1.6f;
    }

    /** 正弦叠加的摆动量 */
    private static double sway(float partialTick, double phase) {
        double t = tick + partialTick;
        double a = t * 0.11 + phase;
        double b = t * 0.85 + phase;
        return (Math.sin(a) * 0.5 + Math.sin(a * 2.3) * 0.3 + Math.sin(b) * 0.2) * WOBBLE_AMPLITUDE;
    }


    /**
     * 淡入淡出透明度
     */
    public static float getFadeAlpha(float partialTick) {
        if (!active)
            return 0;
        // Worked values: t=5 gives 0.5 rising, t=16 gives 0.5 falling, 19 to 84 give 0, t=87 gives
        // 0.5 rising and t=92.5 gives 0.5 falling.
        float t = tick + partialTick;
        if (t <= PHASE_RAMP_IN_END)
            return t / PHASE_RAMP_IN_END;
        if (t < PHASE_FIRE_START)
            return 1.0f;
        if (t < PHASE_FIRE_RAMP_END)
            return 1.0f - (t - PHASE_FIRE_START) / (PHASE_FIRE_RAMP_END - PHASE_FIRE_START);
        if (t < PHASE_FIRE_STOP_START)
            return 0; // 持续隐藏
        if (t < PHASE_FIRE_END)
            return (t - PHASE_FIRE_STOP_START) / (PHASE_FIRE_END - PHASE_FIRE_STOP_START);
        return 1.0f - (t - PHASE_FIRE_END) / (PHASE_FINISH - PHASE_FIRE_END);
    }

    // =====================================================================
    //  状态更新
    // =====================================================================

    /**
     * 按给定时间计算中心、倾侧、航向、武器位置与姿态。
     */
    private static void updateState(float time) {
        // Center sits 13.5 back along forward at t=0 (90 × 0.15), reaches the base position at
        // t=90 and is 0.75 past it at t=95.
        final float bankTarget = WOBBLE;

        // 中心从基准位置后方逐刻推进，t=90 时到达基准位置
        center = basePosition.m_82546_(forward.m_82490_((PHASE_RETURN_END - 6 - time) * APPROACH_RATE));

        // Bank eases in over 40 ticks from t=13: at t=33 the input is 0.5, smoothstep keeps 0.5
        // and the bank is 1.0; from t=53 on it holds at 2.0.
        bankAmount = bankTarget * smoothstep(
                Mth.m_14036_((time - PHASE_FIRE_START) / 40.0f, 0f, 1f));

        heading = computeHeading();

        final double r2 = radius + RADIUS_PADDING;
        double strikeAlong = startX - ORBIT_MARGIN;
        double strikeEnd = endX + CLOSE_OFFSET;

        // 打击阶段进度 → 沿机身方向的位置
        float progress = Mth.m_14036_((time - PHASE_STRIKE_START) / (PHASE_RETURN_END - PHASE_STRIKE_START), 0f, 1f);
        // Progress is 0 through t=13 and would reach 1 only at t=96, so it peaks near 0.99 at
        // t=95. With the fallback range, along runs from -76.5 toward 58; at t=54.5 progress is
        // 0.5, giving -9.25.
        double along = Mth.m_14139_(progress, strikeAlong, strikeEnd);

        // 从机尾外侧移到机尾期间，横向偏移平滑地增至圆周半径
        float eased = smoothstep((float) Mth.m_14008_(
                progress / Mth.m_14008_((startX - strikeAlong) / (strikeEnd - strikeAlong), 0.05, 0.95), 0.0, 1.0));

        // eased divides progress by the tail stretch's share of the path, 14/134.5 ≈ 0.104 with
        // the fallback range, clamped to 0.05–0.95 so the divisor stays positive. The sideways
        // offset therefore reaches the full 9.75 near t=21.6, after which only along moves the
        // point, which is held 5 below center.
        gunPosition = center.m_82549_(right.m_82490_(r2 * eased)).m_82520_(0, HEIGHT_OFFSET, 0)
                .m_82549_(forward.m_82490_(along));

        // Pitch and roll are constants here, so all their visible motion comes from the sway added
        // in the getters.
        yaw = Mth.m_14177_(computeHeading() + YAW_START);
        pitch = PITCH_ANGLE;
        roll = ROLL_START;
    }

    /**
     * 由飞行方向计算航向（度）。
     */
    private static float computeHeading() {
        // Inverts the forward formula in start and returns the original elmenixYaw in the range
        // −180 to 180. For example, forward (−1,0,0) gives atan2(1, 0) = 90°.
        return (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
    }

    /**
     * 插值后的 {@code center}（世界坐标）。
     */
    public static Vec3 getCenter(float partialTick) {
        return prevCenter.m_165921_(center, partialTick);
    }

    /** 航向（度）。 */
    public static float getHeading() {
        return heading;
    }

    /** 插值后的倾侧量。 */
    public static float getBankAmount(float partialTick) {
        return Mth.m_14179_(partialTick, prevBankAmount, bankAmount);
    }

    /**
     * 累计旋转角，单位 = degrees。
     */
    public static float getSpinAngle(float partialTick) {
        // The angle grows without bound at 31 degrees per tick, 310 at tick 10, so callers that
        // need a bounded angle must wrap it.
        return (tick + partialTick) * 31.0f;
    }

    /**
     * 武器数量。
     */
    public static int getWeaponCount() {
        return WEAPON_OFFSETS.length;
    }

    /**
     * 尾迹偏移（沿飞行反方向）。
     */
    public static Vec3 getTrailOffset() {
        return forward.m_82490_(-TRAIL_DISTANCE);
    }

    /**
     * 第 weaponIndex 个武器的世界位置（中心 + 局部偏移 × 模型缩放）。
     */
    public static Vec3 getWeaponWorldPosition(int weaponIndex) {
        // This uses the current tick's center, not the interpolated one, and weaponIndex must be 0
        // to 3 or the array access throws.
        double scale = ElmenixModel2.MODEL_SCALE;
        double[] offset = WEAPON_OFFSETS[weaponIndex];
        return center.m_82549_(right.m_82490_(offset[0] * scale)).m_82520_(0, offset[1] * scale, 0)
                .m_82549_(forward.m_82490_(offset[2] * scale));
    }

    // =====================================================================
    //  工具计算
    // =====================================================================

    /** 平滑阶梯函数 */
    private static float smoothstep(float t) {
        // Clamping first flattens any input outside 0..1; 0.5 maps to 0.5 and 0.25 to about 0.156.
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

}
