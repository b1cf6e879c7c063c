/*
 * Switches the EntityCulling mod off and on through reflection. init resolves its fields and
 * methods once. suspend records the current enabled value and clears it. resume writes the saved
 * value back, marks every cullable entity visible and asks the cull task to recompute. Any
 * reflection failure sets available to false for the rest of the session, after which every call
 * returns early. Repeated suspend calls keep the first saved value.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * 与 EntityCulling（dev.tr7zw.entityculling）的兼容层。
 *
 * <p>通过反射在需要时关闭它的 {@code enabled} 开关，恢复时还原开关、把所有可剔除实体的标志复位，
 * 并请求一次重新剔除。</p>
 * <p>mod 不存在时反射初始化失败，全部 API 自动变为无操作。</p>
 */
public final class EntityCullingCompat {

    private static final String ENTITY_CULLING_CLASS_NAME = "dev.tr7zw.entityculling.EntityCullingModBase";
    private static final String CULLABLE_CLASS_NAME = "dev.tr7zw.entityculling.access.Cullable";

    /**
     * initStarted is set before the lookups run, so a failed lookup is never retried and available
     * stays false.
     */
    private static boolean initStarted;
    private static boolean available;

    /**
     * EntityCulling 主类的静态 {@code enabled} 字段。
     */
    private static Field enabledField;
    /**
     * EntityCulling 主类的静态 {@code instance} 字段。
     */
    private static Field instanceField;
    /**
     * EntityCulling 主类的 {@code cullTask} 字段。
     */
    private static Field cullTaskField;
    /**
     * cullTask 类型上的 {@code requestCull} 字段。
     */
    private static Field requestCullField;
    private static Class<?> cullableClass;
    private static Method setCulledMethod;
    private static Method setOutOfCameraMethod;

    /**
     * {@link #suspend} 保存的 enabled 原值。已暂停时重复调用不覆盖。
     */
    private static boolean savedEnabled = true;
    /**
     * 当前 enabled 是否已被 {@link #suspend} 关闭。
     */
    private static boolean suspended;

    private EntityCullingCompat() {
    }

    private static void init() {
        if (initStarted) {
            return;
        }
        initStarted = true;
        try {
            Class<?> mainClass = Class.forName(ENTITY_CULLING_CLASS_NAME);
            enabledField = mainClass.getField("enabled");
            instanceField = mainClass.getField("instance");
            cullTaskField = mainClass.getField("cullTask");
            // getField finds only public members, so all these lookups need public fields and
            // methods; a missing one throws into the catch and leaves available false.
            requestCullField = cullTaskField.getType().getField("requestCull");

            cullableClass = Class.forName(CULLABLE_CLASS_NAME);
            setCulledMethod = cullableClass.getMethod("setCulled", boolean.class);
            setOutOfCameraMethod = cullableClass.getMethod("setOutOfCamera", boolean.class);
            available = true;
            AC130Mod.LOGGER.info("[AC130] 检测到 EntityCulling —— 炮艇视角期间会把它按停。");
        } catch (Throwable ignored) {
            available = false;
        }
    }

    /**
     * 保存 enabled 原值并关闭 EntityCulling。
     */
    public static void suspend() {
        init();
        // Returning when already suspended keeps savedEnabled from being overwritten with the
        // false that this method itself wrote.
        if (!available || suspended) {
            return;
        }
        try {
            savedEnabled = enabledField.getBoolean(null);
            enabledField.setBoolean(null, false);
            suspended = true;
        } catch (Throwable ignored) {
            available = false;
        }
    }

    /**
     * 还原 enabled（若曾被关闭），把所有可剔除实体的标志复位为可见，并请求一次重新剔除。
     */
    public static void resume() {
        init();
        if (!available) {
            return;
        }
        try {
            // enabled is restored only if this class turned it off, but resetting the flags and
            // requesting a cull still happen without a prior suspend.
            if (suspended) {
                enabledField.setBoolean(null, savedEnabled);
                suspended = false;
            }
            // Flags are cleared before the cull request, so entities hidden earlier are drawn
            // until the recompute sets their flags again.
            cullEntities();
            requestCull();
        } catch (Throwable ignored) {
            available = false;
        }
    }

    /**
     * 把当前世界中所有可剔除实体的 culled / outOfCamera 标志复位为 false。
     */
    private static void cullEntities() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        for (Entity entity : client.f_91073_.m_104735_()) {
            if (cullableClass.isInstance(entity)) {
                // Failures are caught per entity, so one failing entity neither stops the loop nor
                // marks the compat unavailable.
                try {
                    setCulledMethod.invoke(entity, false);
                    setOutOfCameraMethod.invoke(entity, false);
                } catch (Throwable ignored) {
                    // 单个实体复位失败时跳过
                }
            }
        }
    }

    /**
     * 通知 cullTask 重算一次。
     */
    private static void requestCull() throws Exception {
        Object innerInstance = instanceField.get(null);
        // If either reference is null, no recompute is requested. Exceptions from the field reads
        // propagate to resume, which then disables the compat.
        if (innerInstance == null) {
            return;
        }
        Object task = cullTaskField.get(innerInstance);
        if (task == null) {
            return;
        }
        requestCullField.setBoolean(task, true);
    }
}
