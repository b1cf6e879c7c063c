/*
 * Temporarily replaces the active Iris/Oculus rendering pipeline with a vanilla one and later puts
 * it back. init resolves internals and the public API by reflection, trying two package layouts
 * for each. The fast path swaps the current dimension's entry in the manager's per-dimension map
 * and its current-pipeline field, after snapshotting the settings singleton; if that path is
 * unavailable or declines, trySuspend may fall back to switching shaders off through the API. The
 * saved pipeline, dimension and settings live in static fields that revalidate re-checks and that
 * restore or forceRestore consume and clear. A JVM-wide system property marks which owner holds
 * the fast-path suspension.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

/**
 * 挂起/恢复光影包。
 *
 * 快速路径：把当前维度的管线换成原版管线，再重建世界渲染；通过系统属性记录挂起归属。
 * 慢速路径：调 Iris API 整体关闭光影包（兜底，可选）。
 */
public final class ShaderSuspender {

    private ShaderSuspender() {}

    /**
     * suspendFast backs off when this property holds a value other than OWNER_ID. restore,
     * forceRestore and revalidate clear it only while it still holds OWNER_ID.
     */
    private static final String OWNER_PROPERTY = "thermalvision.pipelineSuspendOwner";
    private static final String OWNER_ID = "ac130";

    /**
     * Set before the mod check, so init resolves at most once, even when no shader mod was loaded.
     */
    private static boolean initStarted = false;

    // 快速路径可用
    private static boolean fastPathReady = false;
    // 慢速 API 路径可用
    private static boolean apiReady = false;
    /**
     * Once set, warnSuspendFailed stays silent for the rest of the run.
     */
    private static boolean warnedSuspendFailed = false;

    // Iris/Oculus 内部
    private static Method pipelineManagerGetter;
    private static Method currentDimensionGetter;
    /**
     * The fast path always changes both the current pipeline field and the per-dimension map, so
     * that the two keep pointing at the same object.
     */
    private static Field pipelineField;
    private static Field pipelinesPerDimensionField;
    /**
     * Incremented by suspendFast and restore after each swap; forceRestore leaves it unchanged.
     */
    private static Field reloadCounterField;
    private static Class<?> vanillaPipelineClass;
    private static Method destroyMethod;
    /**
     * Its non-static fields are snapshotted before a fast suspend and written back when the
     * original pipeline is returned.
     */
    private static Object worldSettingsInstance;

    // Iris API（慢速兜底）
    private static Object irisApiInstance;
    private static Method getConfigMethod;
    private static Method setShadersEnabledMethod;

    // 快速路径保存的状态
    private static Object savedPipeline;            // 原管线
    private static Object savedDimension;           // 当时的维度 key
    /**
     * Only object identity with this instance matters: a later == comparison with the map entry
     * tells whether the pipeline was rebuilt in the meantime.
     */
    private static Object suspendedPipeline;        // 我们放进去的原版管线
    private static Map<Field, Object> savedSettings; // WorldRenderingSettings 各字段快照
    private static boolean fastSuspended = false;

    // 慢速路径保存
    private static boolean slowSuspended = false;

    /**
     * Becomes true only when every internal lookup succeeded, including the settings singleton.
     */
    public static boolean isFastPathReady() { return fastPathReady; }
    /**
     * Covers both paths, so trySuspend treats either one as already suspended.
     */
    public static boolean isSuspended() { return fastSuspended || slowSuspended; }

    /**
     * This must run before the other public methods, which rely on the handles it fills. With
     * neither mod loaded, both ready flags stay false, so trySuspend simply returns false.
     */
    public static void init() {
        if (initStarted) return;
        initStarted = true;

        if (!ModList.get().isLoaded("oculus") && !ModList.get().isLoaded("iris")) {
            AC130Mod.LOGGER.info("[AC130] No Oculus/Iris — nothing to do.");
            return;
        }

        // The two resolutions are independent, so the API fallback can be ready even when the
        // internals do not match.
        resolveIrisInternals();
        resolveIrisApi();

        if (!fastPathReady) {
            // The message names the fallback that trySuspend would actually use, based on
            // allowSlowPath and apiReady at this moment.
            AC130Mod.LOGGER.warn("[AC130] Oculus internals not matched; fast suspension unavailable. "
                    + "Falling back to {}.", allowSlowPath && apiReady
                            ? "the official API (causes a stall)" : "no suspension");
        }
    }

    /** 解析 PipelineManager / WorldRenderingPipeline / WorldRenderingSettings */
    private static void resolveIrisInternals() {
        // The newer package is tried first. Any thrown lookup moves on to the next name, but a
        // missing settings class ends the search with the fast path still off.
        String[] irisClasses = { "net.irisshaders.iris.Iris", "net.coderbot.iris.Iris" };
        for (String irisClassName : irisClasses) {
            try {
                Class<?> iris = Class.forName(irisClassName);
                pipelineManagerGetter = iris.getMethod("getPipelineManager");
                currentDimensionGetter = iris.getMethod("getCurrentDimension");

                // The getter is static, hence invoke(null); the concrete manager class is then
                // used to find the private fields.
                Object manager = pipelineManagerGetter.invoke(null);
                Class<?> managerClass = manager.getClass();

                pipelineField = managerClass.getDeclaredField("pipeline");
                pipelinesPerDimensionField = managerClass.getDeclaredField("pipelinesPerDimension");
                reloadCounterField = managerClass.getDeclaredField("versionCounterForSodiumShaderReload");
                pipelineField.setAccessible(true);
                pipelinesPerDimensionField.setAccessible(true);
                reloadCounterField.setAccessible(true);

                // The pipeline classes are looked up in the manager's own package, so they follow
                // whichever layout matched.
                String pkg = managerClass.getPackageName();
                vanillaPipelineClass = Class.forName(pkg + ".VanillaRenderingPipeline");
                Class<?> pipelineIface = Class.forName(pkg + ".WorldRenderingPipeline");
                destroyMethod = pipelineIface.getMethod("destroy");

                if (!resolveSettings()) {
                    AC130Mod.LOGGER.warn("[AC130] WorldRenderingSettings not found — fast path disabled.");
                    return;
                }
                fastPathReady = true;
                AC130Mod.LOGGER.info("[AC130] Fast pipeline suspension ready ({}).", irisClassName);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keeps the public static INSTANCE of the first settings class that resolves, trying the newer
     * name first; it returns false if neither resolves.
     */
    private static boolean resolveSettings() {
        String[] settingsClasses = {
                "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings",
                "net.coderbot.iris.block_rendering.BlockRenderingSettings"
        };
        for (String cls : settingsClasses) {
            try {
                Class<?> c = Class.forName(cls);
                Field inst = c.getField("INSTANCE");
                worldSettingsInstance = inst.get(null);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * apiReady becomes true only when the singleton, the getConfig method and the setter that also
     * applies the change all resolve.
     */
    private static void resolveIrisApi() {
        String[] apiClasses = {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };
        for (String cls : apiClasses) {
            try {
                Class<?> irisApi = Class.forName(cls);
                irisApiInstance = irisApi.getMethod("getInstance").invoke(null);
                getConfigMethod = irisApi.getMethod("getConfig");
                Class<?> configClass = getConfigMethod.getReturnType();
                setShadersEnabledMethod = configClass.getMethod("setShadersEnabledAndApply", boolean.class);
                apiReady = true;
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Any throwable, for example from ModList, is turned into false instead of being propagated.
     */
    public static boolean isOculusOrIrisLoaded() {
        try {
            return ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
        } catch (Throwable t) {
            return false;
        }
    }

    /** 当前管线是否不是原版管线（没加载光影包时为 false → 无需挂起）。 */
    public static boolean isPipelineReplaced() {
        // Without the fast path, the official API (when allowed) says whether a pack is in use.
        if (!fastPathReady) {
            // With neither the internals nor an allowed API, this reports false, which makes
            // trySuspend return false without warning the player.
            if (!(allowSlowPath && apiReady)) return false;
            try {
                // getConfig is declared on the API class itself, so isShaderPackInUse is looked up
                // there and called on the API singleton; any failure counts as not replaced.
                Method inUse = getConfigMethod.getDeclaringClass().getMethod("isShaderPackInUse");
                return Boolean.TRUE.equals(inUse.invoke(irisApiInstance));
            } catch (Throwable t) {
                return false;
            }
        }
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object current = pipelineField.get(manager);
            // A null pipeline, or one that is already vanilla, means there is nothing to suspend.
            return current != null && !vanillaPipelineClass.isInstance(current);
        } catch (Throwable t) {
            return false;
        }
    }

    // ==================== 对外 API ====================

    public static boolean trySuspend() {
        // Calling again while either path is suspended succeeds without changing anything.
        if (isSuspended()) return true;
        if (!isPipelineReplaced()) return false;

        // The fast path is tried first. If it declines (owner conflict, or a missing or vanilla
        // pipeline for the dimension) or throws, control falls through to the API path when that
        // path is allowed.
        if (fastPathReady && suspendFast()) return true;

        if (allowSlowPath && apiReady) {
            try {
                Object config = getConfigMethod.invoke(irisApiInstance);
                setShadersEnabledMethod.invoke(config, false);
                slowSuspended = true;
                AC130Mod.LOGGER.info("[AC130] Shader pack disabled via API (slow path).");
                return true;
            } catch (Throwable t) {
                AC130Mod.LOGGER.error("[AC130] Slow-path suspend failed.", t);
            }
        }
        // Reached when neither path worked; the player sees at most one chat warning.
        warnSuspendFailed();
        return false;
    }

    /** 是否允许慢速 API 兜底，默认 true。 */
    public static boolean allowSlowPath = true;

    /** 快速路径：把当前维度的管线替换为原版管线，并重建世界渲染。 */
    private static boolean suspendFast() {
        // A null property or OWNER_ID lets it proceed; any other owner makes it return false
        // without touching state.
        String owner = System.getProperty(OWNER_PROPERTY);
        if (owner != null && !OWNER_ID.equals(owner)) return false;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object dimensionKey = currentDimensionGetter.invoke(null);

            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            // The per-dimension map, not pipelineField, decides what gets suspended; a missing or
            // vanilla entry returns false before anything is saved.
            Object pipeline = perDim.get(dimensionKey);
            if (pipeline == null || vanillaPipelineClass.isInstance(pipeline)) return false;

            // 快照 WorldRenderingSettings，恢复时由 applySettings 回写
            savedSettings = snapshotSettings();

            // The settings snapshot and the new vanilla instance are made before the map changes,
            // so a failure at this point leaves the manager untouched.
            Object vanilla = vanillaPipelineClass.getDeclaredConstructor().newInstance();
            savedPipeline = pipeline;
            savedDimension = dimensionKey;
            suspendedPipeline = vanilla;

            // The swap order is map entry, current field, counter, owner property, flag and then
            // world rebuild; the owner is recorded only after the swap itself succeeded.
            perDim.put(dimensionKey, vanilla);
            pipelineField.set(manager, vanilla);
            bumpReloadCounter(manager);

            System.setProperty(OWNER_PROPERTY, OWNER_ID);
            fastSuspended = true;
            triggerWorldReload();
            AC130Mod.LOGGER.info("[AC130] Pipeline suspended (no reload).");
            return true;
        } catch (Throwable t) {
            // Resets every saved field and the flag, so isSuspended stays false and restore does
            // nothing.
            AC130Mod.LOGGER.error("[AC130] Fast suspend failed.", t);
            fastSuspended = false;
            savedPipeline = null;
            savedDimension = null;
            suspendedPipeline = null;
            savedSettings = null;
            return false;
        }
    }

    /**
     * Undoes whichever path is recorded; the API path is checked first and returns early.
     */
    public static void restore() {
        if (slowSuspended) {
            // The flag is cleared before the API call, so a failed re-enable is logged once and
            // not retried.
            slowSuspended = false;
            try {
                Object config = getConfigMethod.invoke(irisApiInstance);
                setShadersEnabledMethod.invoke(config, true);
            } catch (Throwable t) {
                AC130Mod.LOGGER.error("[AC130] Slow-path restore failed.", t);
            }
            return;
        }
        if (!fastSuspended) return;
        // Clearing the flag up front means that even a throwing restore leaves the class
        // unsuspended; the finally block drops the saved state and the owner property in every
        // case.
        fastSuspended = false;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            Object current = perDim.get(savedDimension);

            // The saved pipeline goes back only if our vanilla instance is still in the slot.
            // Otherwise the slot was rebuilt by something else, and the saved pipeline is only
            // dropped.
            if (current == suspendedPipeline) {
                // 回写设置快照，放回原管线，并重建世界渲染
                applySettings(savedSettings);
                perDim.put(savedDimension, savedPipeline);
                pipelineField.set(manager, savedPipeline);
                bumpReloadCounter(manager);
                triggerWorldReload();
                AC130Mod.LOGGER.info("[AC130] Pipeline restored (no reload).");
            } else {
                releaseStalePipeline();
                AC130Mod.LOGGER.info("[AC130] Stale pipeline released (rebuilt meanwhile).");
            }
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] Fast restore failed.", t);
        } finally {
            clearSavedState();
            if (OWNER_ID.equals(System.getProperty(OWNER_PROPERTY))) {
                System.clearProperty(OWNER_PROPERTY);
            }
        }
    }

    /**
     * 维度或管线已变化时，放弃旧状态并重新挂起；重新挂起失败则把原管线放回。
     */
    public static void revalidate() {
        // Only acts while the fast path is suspended: a changed dimension, or a slot that no
        // longer holds our vanilla instance, triggers a fresh suspend.
        if (!fastSuspended) return;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object dim = currentDimensionGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            // A null current dimension also counts as stale.
            boolean dimStale = dim == null || !dim.equals(savedDimension);
            boolean pipeStale = perDim.get(savedDimension) != suspendedPipeline;
            if (!dimStale && !pipeStale) return;

            // 状态已过期 → 清除后重新挂起；重新挂起失败就把原管线放回去。
            Object oldPipe = savedPipeline;
            // The old state is copied to locals before clearing, because suspendFast overwrites
            // the static fields.
            Object oldDim = savedDimension;
            Object oldVanilla = suspendedPipeline;
            Map<Field, Object> oldSettings = savedSettings;
            clearSavedState();
            fastSuspended = false;
            if (OWNER_ID.equals(System.getProperty(OWNER_PROPERTY))) System.clearProperty(OWNER_PROPERTY);
            // If our vanilla instance still sits in the old slot, the original pipeline is put
            // back. This way suspendFast, when it looks at the current dimension, sees a real
            // pipeline rather than vanilla.
            if (oldPipe != null && perDim.get(oldDim) == oldVanilla) perDim.put(oldDim, oldPipe);
            // When the re-suspend declines or fails, the old settings are written back, and the
            // old pipeline fills the old slot only if that slot is now empty.
            if (!suspendFast() && oldPipe != null) {
                try {
                    applySettings(oldSettings);
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> currentPerDim = (Map<Object, Object>) pipelinesPerDimensionField.get(pipelineManagerGetter.invoke(null));
                    currentPerDim.putIfAbsent(oldDim, oldPipe);
                    AC130Mod.LOGGER.info("[AC130] 重新挂起失败，已把原管线放回，光影保持正常。");
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] Pipeline validate failed.", t);
        }
    }

    /** 强制恢复，不重建世界渲染。 */
    public static void forceRestore() {
        // Like restore, but it skips the counter bump and the world rebuild and swallows any
        // error; the finally block always leaves the fast path unsuspended and cleared.
        if (slowSuspended) { restore(); return; }
        if (!fastSuspended) return;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            if (perDim.get(savedDimension) == suspendedPipeline) {
                applySettings(savedSettings);
                perDim.put(savedDimension, savedPipeline);
                pipelineField.set(manager, savedPipeline);
            } else {
                releaseStalePipeline();
            }
        } catch (Throwable ignored) {
        } finally {
            fastSuspended = false;
            clearSavedState();
            if (OWNER_ID.equals(System.getProperty(OWNER_PROPERTY))) {
                System.clearProperty(OWNER_PROPERTY);
            }
        }
    }

    // ==================== 内部工具 ====================

    /** 快照 WorldRenderingSettings 实例的所有非静态字段。 */
    private static Map<Field, Object> snapshotSettings() throws IllegalAccessException {
        // A LinkedHashMap keeps declaration order, so applySettings writes the fields back in the
        // order they were read.
        Map<Field, Object> snap = new LinkedHashMap<>();
        Class<?> c = worldSettingsInstance.getClass();
        for (Field f : c.getDeclaredFields()) {
            // Only instance state is captured; a failing setAccessible or get throws out to
            // suspendFast's catch, which aborts the suspend.
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            snap.put(f, f.get(worldSettingsInstance));
        }
        return snap;
    }

    /** 把快照回写进 WorldRenderingSettings。 */
    private static void applySettings(Map<Field, Object> snap) {
        // A null snapshot is a no-op, and each field write that fails is ignored on its own so the
        // remaining fields are still restored.
        if (snap == null) return;
        snap.forEach((f, v) -> {
            try {
                f.set(worldSettingsInstance, v);
            } catch (Throwable ignored) {
            }
        });
    }

    /** 原管线被其它 mod 接管：只放弃引用不 destroy。 */
    private static void releaseStalePipeline() {
        // Only logs; the saved pipeline is not destroyed, and the caller clears the reference
        // afterwards.
        if (savedPipeline != null) {
            AC130Mod.LOGGER.info("[AC130] 管线已被其它 mod 接管，放弃引用（不销毁，避免弄坏光影）。");
        }
    }

    /**
     * Leaves fastSuspended and the owner property alone; each caller resets those itself.
     */
    private static void clearSavedState() {
        savedPipeline = null;
        savedDimension = null;
        suspendedPipeline = null;
        savedSettings = null;
    }

    /** 递增 versionCounterForSodiumShaderReload 计数器。 */
    private static void bumpReloadCounter(Object manager) {
        try {
            // Any reflection failure just skips the increment.
            int v = reloadCounterField.getInt(manager);
            reloadCounterField.setInt(manager, v + 1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 换/恢复光影管线后重建世界渲染。
     */
    private static void triggerWorldReload() {
        Minecraft mc = Minecraft.m_91087_();
        // While f_91060_ is null, no rebuild is requested.
        if (mc.f_91060_ != null) {
            mc.f_91060_.m_109818_();
        }
    }

    private static void warnSuspendFailed() {
        // The flag is set before the player check.
        if (warnedSuspendFailed) return;
        warnedSuspendFailed = true;
        Minecraft mc = Minecraft.m_91087_();
        // With f_91074_ null, the message is skipped but the flag stays set, so this warning is
        // never shown later.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(
                Component.m_237113_("§e[Thermal] §7无法挂起光影包，热成像效果可能不正确 / could not suspend shader pack"),
                false);
        }
    }
}
