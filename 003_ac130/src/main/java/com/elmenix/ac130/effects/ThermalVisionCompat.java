/*
 * Forces a separate thermal-vision mod's mode to OFF during fire control, reaching it only through
 * reflection. init resolves the mode fields, the OFF constant and optional IrisCompat methods
 * once. suppress marks fire control active and turns thermal off if it is on, and reapply repeats
 * that check on each call. release clears the flags and tries once more to hand the shader
 * pipeline back. reapply never calls init, so it does nothing until suppress has run.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 与独立热成像 mod 的兼容层。
 *
 * <p>进入火控时把热成像模式切到 OFF，并在需要时通过它的 {@code IrisCompat.restore()} 归还光影管线。</p>
 *
 * <p>通过反射访问类和字段，使本 mod 在对方 mod 不存在时不触发 {@link NoClassDefFoundError}。
 * 反射初始化失败时，全部方法自动变为空操作。</p>
 */
public final class ThermalVisionCompat {

    private static final String THERMAL_VISION_CLASS_NAME = "com.thermalvision.client.ThermalVisionClient";
    private static final String VISION_MODE_CLASS_NAME = "com.thermalvision.client.ThermalVisionClient$VisionMode";
    private static final String IRIS_COMPAT_CLASS_NAME = "com.thermalvision.client.IrisCompat";

    private static boolean initStarted = false;
    private static boolean available = false;

    /** ThermalVisionClient.mode 静态字段。 */
    private static Field modeField;
    /** ThermalVisionClient.meshTintActive 静态字段。 */
    private static Field meshTintField;
    /** ThermalVisionClient.pendingCloseFrames 静态字段。 */
    private static Field pendingCloseFramesField;
    /** VisionMode.OFF 枚举常量。 */
    private static Object offMode;
    /** IrisCompat.restore() 方法句柄。 */
    private static Method restoreMethod;
    /** IrisCompat.isSuspended() 方法句柄。 */
    private static Method isSuspendedMethod;

    /** 本类是否已把热成像压制过。 */
    private static boolean suppressed = false;
    /** 当前是否处于火控。{@link #reapply} 仅在激活期间重压热成像。 */
    private static boolean active = false;

    private ThermalVisionCompat() {
    }

    private static void init() {
        if (initStarted) {
            return;
        }
        // initStarted is set before the lookups, so a failure is never retried; available becomes
        // true only after every required field has resolved.
        initStarted = true;
        try {
            Class<?> tvClass = Class.forName(THERMAL_VISION_CLASS_NAME);
            Class<?> modeClass = Class.forName(VISION_MODE_CLASS_NAME);

            for (Object constant : modeClass.getEnumConstants()) {
                if ("OFF".equals(((Enum<?>) constant).name())) {
                    offMode = constant;
                    break;
                }
            }
            // Without an OFF constant there is nothing to switch to, so init stops with available
            // still false and logs nothing.
            if (offMode == null) {
                return;
            }

            modeField = tvClass.getDeclaredField("mode");
            // getDeclaredField also returns non-public fields, which reflection can only read or
            // write after setAccessible.
            modeField.setAccessible(true);
            meshTintField = tvClass.getDeclaredField("meshTintActive");
            meshTintField.setAccessible(true);
            pendingCloseFramesField = tvClass.getDeclaredField("pendingCloseFrames");
            pendingCloseFramesField.setAccessible(true);

            // The IrisCompat lookup has its own catch, so a missing class leaves restoreMethod
            // null and disables only the pipeline hand-back.
            try {
                Class<?> irisCompatClass = Class.forName(IRIS_COMPAT_CLASS_NAME);
                restoreMethod = irisCompatClass.getMethod("restore");
                isSuspendedMethod = irisCompatClass.getMethod("isSuspended");
            } catch (Throwable ignored) {
                // 无 IrisCompat：不影响热成像压制本身
            }

            available = true;
            AC130Mod.LOGGER.info("[AC130] 检测到独立热成像 mod，炮艇视角期间会自动压制它以免冲突。");
        } catch (ClassNotFoundException ignored) {
            // 未安装目标 mod，正常跳过
        } catch (Throwable exception) {
            AC130Mod.LOGGER.warn("[AC130] 无法接入独立热成像 mod 的状态，跳过压制。", exception);
        }
    }

    /**
     * 进入火控时调用：若当前热成像不为 OFF，强制切到 OFF。已是 OFF 则不做任何事。
     */
    public static void suppress() {
        init();
        if (!available) {
            return;
        }
        active = true;
        try {
            // The comparison is by identity, which holds for enum constants. Only a mode other
            // than OFF triggers forceOff, but active is set either way, so reapply stays armed.
            if (modeField.get(null) != offMode) {
                suppressed = true;
                forceOff();
            }
        } catch (Throwable ignored) {
            // 忽略反射异常
        }
    }

    /**
     * 火控中调用：只在热成像又被切回非 OFF 时才重新压制。
     */
    public static void reapply() {
        if (!available || !active) {
            return;
        }
        try {
            if (modeField.get(null) != offMode) {
                forceOff();
            }
        } catch (Throwable ignored) {
            // 忽略单帧反射失败，下帧重试
        }
    }

    private static void forceOff() throws Exception {
        // OFF is written first, then the tint flag and the pending close-frame counter are zeroed,
        // and only then is the pipeline handed back.
        modeField.set(null, offMode);
        meshTintField.setBoolean(null, false);
        pendingCloseFramesField.setInt(null, 0);
        restoreIris();
    }

    private static void restoreIris() {
        if (restoreMethod == null) {
            return;
        }
        try {
            // If isSuspended could not be found, restore runs unconditionally; otherwise it runs
            // only when isSuspended returns true.
            boolean suspended = isSuspendedMethod == null || Boolean.TRUE.equals(isSuspendedMethod.invoke(null));
            if (suspended) {
                restoreMethod.invoke(null);
                AC130Mod.LOGGER.info("[AC130] 已替独立热成像 mod 归还光影管线。");
            }
        } catch (Throwable ignored) {
            // 忽略
        }
    }

    /**
     * 退出火控时调用：清空激活标志与 suppressed，并再尝试一次归还光影管线。
     */
    public static void release() {
        // No available check is needed here, because restoreIris returns early when restoreMethod
        // is null, including when init never ran.
        active = false;
        suppressed = false;
        restoreIris();
    }
}
