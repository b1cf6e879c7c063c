/*
 * Keeps an optional thermal vision mod switched off while the view is active, reaching its static
 * state by reflection. enable records that the view is active and forces the mod's mode to OFF if
 * it isn't already. enforceOffMode repeats that check, but only between enable and disable.
 * Forcing OFF also clears the mod's tint flag and pending close frame count, then asks its shader
 * compat class to restore the pipeline. disable clears the local flags and makes the same restore
 * call.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ThermalVisionCompat {

    private static final String THERMAL_CLIENT_CLASS_NAME =
            "com.thermalvision.client.ThermalVisionClient";
    private static final String VISION_MODE_CLASS_NAME =
            "com.thermalvision.client.ThermalVisionClient$VisionMode";
    private static final String IRIS_COMPAT_CLASS_NAME =
            "com.thermalvision.client.IrisCompat";

    private static boolean resolveAttempted = false;
    private static boolean available = false;

    private static Field modeField;
    private static Field meshTintActiveField;
    private static Field pendingCloseFramesField;
    private static Object offMode;
    private static Method irisRestoreMethod;
    private static Method irisIsSuspendedMethod;

    private static boolean suspended = false;
    private static boolean active = false;

    private ThermalVisionCompat() {}

    private static void resolveReflection() {
        if (resolveAttempted) {
            return;
        }
        // Resolution happens once; if any step throws or no OFF constant exists, available stays
        // false and every entry point returns early.
        resolveAttempted = true;
        try {
            Class<?> cls = Class.forName(THERMAL_CLIENT_CLASS_NAME);

            Class<?> modeEnum = Class.forName(VISION_MODE_CLASS_NAME);
            for (Object constant : modeEnum.getEnumConstants()) {
                if ("OFF".equals(((Enum<?>) constant).name())) {
                    offMode = constant;
                    break;
                }
            }
            if (offMode == null) {
                return;
            }

            modeField = cls.getDeclaredField("mode");
            modeField.setAccessible(true);
            meshTintActiveField = cls.getDeclaredField("meshTintActive");
            meshTintActiveField.setAccessible(true);
            pendingCloseFramesField = cls.getDeclaredField("pendingCloseFrames");
            pendingCloseFramesField.setAccessible(true);

            // These methods are optional; if restore can't be found, restoreIris does nothing.
            try {
                Class<?> irisCls = Class.forName(IRIS_COMPAT_CLASS_NAME);
                irisRestoreMethod = irisCls.getMethod("restore");
                irisIsSuspendedMethod = irisCls.getMethod("isSuspended");
            } catch (Throwable ignored) {
            }

            available = true;
            AC130Mod.LOGGER.info(
                    "[AC130] \u68c0\u6d4b\u5230\u72ec\u7acb\u70ed\u6210\u50cf mod\uff0c\u70ae\u8247\u89c6\u89d2\u671f\u95f4\u4f1a\u81ea\u52a8\u538b\u5236\u5b83\u4ee5\u514d\u51b2\u7a81\u3002"
            );
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable unexpected) {
            // Reached only for failures other than a missing class; a missing class is taken to
            // mean the mod is absent and passes silently.
            AC130Mod.LOGGER.warn(
                    "[AC130] \u65e0\u6cd5\u63a5\u5165\u72ec\u7acb\u70ed\u6210\u50cf mod \u7684\u72b6\u6001\uff0c\u8df3\u8fc7\u538b\u5236\u3002", unexpected
            );
        }
    }

    public static void enable() {
        resolveReflection();
        if (!available) {
            return;
        }
        active = true;
        try {
            // A reference comparison works because enum constants are singletons.
            if (modeField.get(null) != offMode) {
                suspended = true;
                forceOffMode();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void enforceOffMode() {
        if (!available || !active) {
            return;
        }
        try {
            if (modeField.get(null) != offMode) {
                forceOffMode();
            }
        } catch (Throwable ignored) {
        }
    }

    private static void forceOffMode() throws Exception {
        modeField.set(null, offMode);
        meshTintActiveField.setBoolean(null, false);
        pendingCloseFramesField.setInt(null, 0);
        restoreIris();
    }

    private static void restoreIris() {
        if (irisRestoreMethod == null) {
            return;
        }
        try {
            // Without an isSuspended method, restore is always called; with one, only an explicit
            // TRUE result triggers it.
            boolean ironSuspended = irisIsSuspendedMethod == null
                    || Boolean.TRUE.equals(irisIsSuspendedMethod.invoke(null));
            if (ironSuspended) {
                irisRestoreMethod.invoke(null);
                AC130Mod.LOGGER.info("[AC130] \u5df2\u66ff\u72ec\u7acb\u70ed\u6210\u50cf mod \u5f52\u8fd8\u5149\u5f71\u7ba1\u7ebf\u3002");
            }
        } catch (Throwable ignored) {
        }
    }

    public static void disable() {
        // The mode is left at OFF; only the local flags change before the restore call.
        active = false;
        suspended = false;
        restoreIris();
    }
}
