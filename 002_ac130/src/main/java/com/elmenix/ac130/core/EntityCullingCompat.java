/*
 * Pauses an optional entity culling mod through reflection while the view is in use, then undoes
 * it. suspendCulling saves and clears the mod's static enabled flag. restoreCulling writes the
 * saved value back, clears the culled and out-of-camera marks on every Cullable entity in the
 * level, and asks the mod's cull task for a fresh pass. Lookups run once, and any failure switches
 * the whole helper off for the session.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class EntityCullingCompat {

    private static final String CULLING_MOD_CLASS_NAME = "dev.tr7zw.entityculling.EntityCullingModBase";
    private static final String CULLABLE_CLASS_NAME = "dev.tr7zw.entityculling.access.Cullable";

    private static boolean reflectionResolved = false;
    private static boolean available = false;
    private static Field enabledField;
    private static Field instanceField;
    private static Field cullTaskField;
    private static Field requestCullField;
    private static Class<?> cullableClass;
    private static Method setCulledMethod;
    private static Method setOutOfCameraMethod;

    private static boolean savedEnabled = true;
    private static boolean enabledOverridden = false;

    private EntityCullingCompat() {
    }

    private static void resolveReflection() {
        if (reflectionResolved) {
            return;
        }
        // Set before the lookups so a failed attempt is never retried; available then stays false
        // and every public call returns at once.
        reflectionResolved = true;
        try {
            Class<?> cullingMod = Class.forName(CULLING_MOD_CLASS_NAME);
            enabledField = cullingMod.getField("enabled");
            instanceField = cullingMod.getField("instance");
            cullTaskField = cullingMod.getField("cullTask");
            requestCullField = cullTaskField.getType().getField("requestCull");
            cullableClass = Class.forName(CULLABLE_CLASS_NAME);
            setCulledMethod = cullableClass.getMethod("setCulled", boolean.class);
            setOutOfCameraMethod = cullableClass.getMethod("setOutOfCamera", boolean.class);
            available = true;
            AC130Mod.LOGGER.info(
                "[AC130] \u68c0\u6d4b\u5230 EntityCulling \u2014\u2014 \u70ae\u8247\u89c6\u89d2\u671f\u95f4\u4f1a\u628a\u5b83\u6309\u505c\u3002"
            );
        } catch (Throwable ignored) {
            available = false;
        }
    }

    public static void suspendCulling() {
        resolveReflection();
        if (!available) {
            return;
        }
        // Only the first call saves the flag, so a repeated suspend can't store its own false and
        // lose the original value.
        if (!enabledOverridden) {
            try {
                savedEnabled = enabledField.getBoolean(null);
                enabledField.setBoolean(null, false);
                enabledOverridden = true;
            } catch (Throwable ignored) {
                available = false;
            }
            return;
        }
    }

    public static void restoreCulling() {
        resolveReflection();
        if (!available) {
            return;
        }
        try {
            if (enabledOverridden) {
                enabledField.setBoolean(null, savedEnabled);
                enabledOverridden = false;
            }
            // This runs even when nothing was overridden; clearing the marks lets every cullable
            // entity render until the requested pass recalculates which ones are hidden.
            markEntitiesCulled();
            forceCullRequest();
        } catch (Throwable ignored) {
            available = false;
        }
    }

    private static void markEntitiesCulled() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (cullableClass.isInstance(entity)) {
                try {
                    // Failures are ignored per entity, so one entity can't stop the rest from
                    // being reset.
                    setCulledMethod.invoke(entity, false);
                    setOutOfCameraMethod.invoke(entity, false);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void forceCullRequest() throws Exception {
        // Either the mod instance or its task may still be null; in both cases the request is
        // skipped.
        Object mod = instanceField.get(null);
        if (mod == null) {
            return;
        }
        Object task = cullTaskField.get(mod);
        if (task == null) {
            return;
        }
        requestCullField.setBoolean(task, true);
    }
}
