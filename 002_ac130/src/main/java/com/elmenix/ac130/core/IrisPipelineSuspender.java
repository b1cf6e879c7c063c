/*
 * Replaces the active Iris/Oculus shader pipeline while thermal view runs and puts it back
 * afterwards. init uses reflection to resolve a fast path (the pipeline manager's private fields
 * and the Vanilla pipeline class) and the public config API. suspendShaderPack tries the fast swap
 * first and, if useOfficialApi allows it, falls back to disabling shaders through the API. The
 * fast swap stores the replaced pipeline, its dimension, the inserted Vanilla instance and a
 * snapshot of the settings singleton in static fields. restoreShaderPack, restoreFast and
 * validatePipeline read these back, and clearSaved empties them. A JVM system property records
 * which owner holds the swap.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * 热成像期间"挂起" Iris 光影包的渲染管线。
 *
 * 优先直接把当前维度的管线实例替换为 Vanilla 管线，从而跳过资源重载；
 * 反射失败时可回落到官方 API（IrisApi#setShadersEnabledAndApply）路径。
 */
public final class IrisPipelineSuspender {
    // 开关：为 true 时，快路径不可用会回落到官方 API（稳但卡）
    public static boolean useOfficialApi = true;

    /**
     * A JVM-wide system property used as an ownership marker. suspendFast backs off if it names
     * another owner, and each restore path clears it only while it still equals OWNER_ID.
     */
    private static final String PIPELINE_SUSPEND_OWNER_PROPERTY = "thermalvision.pipelineSuspendOwner";
    private static final String OWNER_ID = "ac130";

    /**
     * Set before any check, so init resolves at most once per run, even when Iris is absent or
     * every lookup fails.
     */
    private static boolean initialized = false;
    private static boolean fastPathReady = false;   // 内部结构反射可用
    private static boolean officialApiReady = false; // 官方 API 可用
    private static boolean warnedUnsuspendable = false;

    // Oculus/Iris 内部结构反射（快路径）
    private static Method pipelineManagerGetter;
    private static Method currentDimensionGetter;
    private static Field  pipelineField;
    private static Field  pipelinesPerDimensionField;
    private static Field  shaderReloadCounterField;
    private static Class<?> vanillaPipelineClass;
    private static Method destroyMethod;
    private static Object worldRenderingSettings;

    // 官方 API 反射（慢路径兜底）
    private static Object irisApiInstance;
    private static Method getConfigMethod;
    private static Method setShadersEnabledMethod;

    // 挂起期间保存的原始状态
    private static Object savedPipeline;          // 被替换掉的原管线实例
    private static Object savedDimension;         // 对应维度键
    private static Object suspendedPipeline;      // 我们放进去的 Vanilla 管线
    private static Map<Field, Object> savedSettings; // 快照的引擎开关状态

    private static boolean suspended = false;      // 快路径是否处于挂起状态
    private static boolean slowPathSuspended = false; // 慢路径(官方 API)是否处于关包状态

    private IrisPipelineSuspender() {}

    /** 仅当快路径真正可用时才返回 true。 */
    public static boolean isFastPathReady() { return fastPathReady; }

    /** 是否已挂起（快路径或慢路径）。 */
    public static boolean isSuspended() { return suspended || slowPathSuspended; }

    /**
     * 初始化并反射定位 Iris 内部。任何一步失败都只记录日志，
     * 不抛异常——后续 suspend 会根据 fastPathReady 选择路径。
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // With neither mod loaded, nothing is resolved and both ready flags stay false, so
        // suspendShaderPack always returns false.
        if (!ModList.get().isLoaded("oculus") && !ModList.get().isLoaded("iris")) {
            AC130Mod.LOGGER.info("[AC130] 未检测到 Iris —— 光影兼容层不介入。");
            return;
        }

        resolveIrisPipeline();
        resolveIrisApi();

        if (!fastPathReady) {
            AC130Mod.LOGGER.warn("[AC130] Iris 内部结构对不上，快速挂起不可用。Falling back to {}.",
                    (useOfficialApi && officialApiReady) ? "the official API (causes a stall)" : "no suspension");
        }
    }

    /** 定位 PipelineManager 与 Vanilla 管线类（快路径所需）。 */
    private static void resolveIrisPipeline() {
        // Tries two package layouts, and the first one that resolves fully returns. A throw moves
        // on to the next name and may leave fields from the failed attempt set, but fastPathReady
        // becomes true only after every step succeeds.
        for (String irisClass : new String[]{"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"}) {
            try {
                Class<?> irisCls = Class.forName(irisClass);
                pipelineManagerGetter = irisCls.getMethod("getPipelineManager");
                currentDimensionGetter = irisCls.getMethod("getCurrentDimension");

                Object manager = pipelineManagerGetter.invoke(null);
                Class<?> managerCls = manager.getClass();

                // getDeclaredField on the manager's runtime class reaches its private fields, and
                // setAccessible is needed before they can be read or written.
                pipelineField = managerCls.getDeclaredField("pipeline");
                pipelinesPerDimensionField = managerCls.getDeclaredField("pipelinesPerDimension");
                shaderReloadCounterField = managerCls.getDeclaredField("versionCounterForSodiumShaderReload");
                pipelineField.setAccessible(true);
                pipelinesPerDimensionField.setAccessible(true);
                shaderReloadCounterField.setAccessible(true);

                String pkg = managerCls.getPackageName();
                // Both pipeline classes are looked up in the manager's own package, so they match
                // whichever layout was found.
                vanillaPipelineClass = Class.forName(pkg + ".VanillaRenderingPipeline");
                destroyMethod = Class.forName(pkg + ".WorldRenderingPipeline").getMethod("destroy");

                // A missing settings singleton ends the search here without trying the second Iris
                // class, and fastPathReady stays false.
                if (!resolveSettings()) {
                    AC130Mod.LOGGER.warn("[AC130] WorldRenderingSettings not found — fast path disabled.");
                    return;
                }
                fastPathReady = true;
                AC130Mod.LOGGER.info("[AC130] Fast pipeline suspension ready ({}).", irisClass);
                return;
            } catch (Throwable t) {
                // continue trying the next Iris class / package
            }
        }
    }

    /** 定位 Iris/Oculus 的"引擎开关"单例（用于快照/恢复），找不到则快路径不可用。 */
    private static boolean resolveSettings() {
        // 依次尝试两个包名
        for (String name : new String[]{
                "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings",
                "net.coderbot.iris.block_rendering.BlockRenderingSettings"
        }) {
            try {
                Class<?> cls = Class.forName(name);
                // Reads the public static INSTANCE field. A throw on either name moves on, and
                // false means neither name resolved.
                worldRenderingSettings = cls.getField("INSTANCE").get(null);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 定位官方 IrisApi（慢路径兜底用）。 */
    private static void resolveIrisApi() {
        for (String apiClass : new String[]{
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        }) {
            try {
                Class<?> apiCls = Class.forName(apiClass);
                // The API singleton is fetched once and reused. The setter is looked up on
                // getConfig's declared return type, and officialApiReady is set only if all of
                // these lookups succeed.
                irisApiInstance = apiCls.getMethod("getInstance").invoke(null);
                getConfigMethod = apiCls.getMethod("getConfig");
                // setShadersEnabledAndApply is declared on the returned config type
                setShadersEnabledMethod = getConfigMethod.getReturnType()
                        .getMethod("setShadersEnabledAndApply", boolean.class);
                officialApiReady = true;
                return;
            } catch (Throwable ignored) {}
        }
    }

    public static boolean isIrisLoaded() {
        try { return ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris"); }
        catch (Throwable t) { return false; }
    }

    public static boolean isShaderPackActive() {
        // Without a resolved fast path, the official API (when enabled) reports whether a pack is
        // in use, so the API fallback can still be reached.
        if (!fastPathReady) {
            if (!(useOfficialApi && officialApiReady)) return false;
            try {
                // isShaderPackInUse is looked up again on every call, and any failure reads as no
                // pack.
                Method inUse = getConfigMethod.getDeclaringClass().getMethod("isShaderPackInUse");
                return Boolean.TRUE.equals(inUse.invoke(irisApiInstance));
            } catch (Throwable t) {
                return false;
            }
        }
        // Fast path: a pack counts as active when the current pipeline is non-null and not
        // Vanilla. During our own fast swap this reads false, which is why suspendShaderPack
        // checks isSuspended first.
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object current = pipelineField.get(manager);
            return current != null && !vanillaPipelineClass.isInstance(current);
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== 核心挂起/恢复 =====

    public static boolean suspendShaderPack() {
        // If either path is already suspended, this reports success without changing anything, so
        // repeated calls are harmless.
        if (isSuspended()) {
            return true;
        }
        if (!isShaderPackActive()) {
            return false;
        }

        // 优先走快路径（不重载资源）
        if (fastPathReady && suspendFast()) {
            return true;
        }

        // 快路径不可用/失败 → 启用了兼容兜底就走官方 API（稳但可能卡顿）
        if (useOfficialApi && officialApiReady) {
            try {
                // slowPathSuspended is set only after the disable call returns normally.
                setShadersEnabledMethod.invoke(getConfigMethod.invoke(irisApiInstance), false);
                slowPathSuspended = true;
                AC130Mod.LOGGER.info("[AC130] Shader pack disabled via API (slow path).");
                return true;
            } catch (Throwable t) {
                AC130Mod.LOGGER.error("[AC130] Slow-path suspend failed.", t);
            }
        }

        // 什么都走不通：热成像仍然工作，只是不卸载光影
        warnCannotSuspend();
        return false;
    }

    /** 快路径挂起：把当前维度管线换成 Vanilla，记录原管线供恢复。 */
    private static boolean suspendFast() {
        // 挂起标记由其他所有者持有时放弃
        String owner = System.getProperty(PIPELINE_SUSPEND_OWNER_PROPERTY);
        // Proceeds when the property is absent or already ours; any other value leaves the
        // pipeline untouched.
        if (owner != null && !OWNER_ID.equals(owner)) {
            return false;
        }
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object dim = currentDimensionGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);

            Object active = perDim.get(dim);
            // If this dimension has no pipeline, or only a Vanilla one, there is nothing to swap.
            if (active == null || vanillaPipelineClass.isInstance(active)) {
                return false; // 没有活跃的光影包管线
            }

            // 挂起前快照 Iris 引擎开关，恢复时写回
            savedSettings = snapshotSettings();

            // suspendedPipeline keeps this instance's identity, so later checks can tell whether
            // the slot still holds this exact object.
            Object vanilla = vanillaPipelineClass.getDeclaredConstructor().newInstance();
            savedPipeline = active;
            savedDimension = dim;
            suspendedPipeline = vanilla;

            // Both the per-dimension map and the manager's current-pipeline field are replaced, so
            // lookups through either one see Vanilla.
            perDim.put(dim, vanilla);
            pipelineField.set(manager, vanilla);
            bumpReloadCounter(manager);

            // The owner property and flag are set only after the swap has succeeded; a throw
            // before this point leaves them unset.
            System.setProperty(PIPELINE_SUSPEND_OWNER_PROPERTY, OWNER_ID);
            suspended = true;
            reloadLevelRenderer();

            AC130Mod.LOGGER.info("[AC130] Pipeline suspended (no reload).");
            return true;
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] Fast suspend failed.", t);
            // On failure every saved field is cleared, so the restore and validate methods see no
            // suspension.
            suspended = false;
            savedPipeline = null;
            savedDimension = null;
            suspendedPipeline = null;
            savedSettings = null;
            return false;
        }
    }

    public static void restoreShaderPack() {
        // 慢路径恢复：重新开包
        if (slowPathSuspended) {
            // The flag is cleared before the call, so a failed re-enable is logged once and not
            // retried.
            slowPathSuspended = false;
            try {
                setShadersEnabledMethod.invoke(getConfigMethod.invoke(irisApiInstance), true);
            } catch (Throwable t) {
                AC130Mod.LOGGER.error("[AC130] Slow-path restore failed.", t);
            }
            return;
        }

        if (!suspended) return;
        // The finally block below always drops the saved references and our owner property,
        // whichever branch runs.
        suspended = false;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim =
                    (Map<Object, Object>) pipelinesPerDimensionField.get(manager);

            // An identity check: it passes only while the slot still holds the exact Vanilla
            // instance inserted at suspend. If the slot was rebuilt meanwhile, it holds another
            // object and the old pipeline is not put back.
            if (perDim.get(savedDimension) == suspendedPipeline) {
                // 槽位未被替换 → 把原管线放回，无需重载
                applySettings(savedSettings);
                perDim.put(savedDimension, savedPipeline);
                pipelineField.set(manager, savedPipeline);
                bumpReloadCounter(manager);
                reloadLevelRenderer();
                AC130Mod.LOGGER.info("[AC130] Pipeline restored (no reload).");
            } else {
                // 槽位已被替换 → 不放回原管线引用
                releaseStalePipeline();
                AC130Mod.LOGGER.info("[AC130] Stale pipeline released (rebuilt meanwhile).");
            }
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] Fast restore failed.", t);
        } finally {
            clearSaved();
            if (OWNER_ID.equals(System.getProperty(PIPELINE_SUSPEND_OWNER_PROPERTY))) {
                System.clearProperty(PIPELINE_SUSPEND_OWNER_PROPERTY);
            }
        }
    }

    /**
     * 校验并必要时重新挂起快速光影管线。
     *
     * 当前维度与挂起时的维度不同，或挂起时的槽位已不是我们放进去的 Vanilla 管线时，
     * 在当前维度重新挂起；重新挂起失败则把原管线放回（仅当槽位为空时）。
     */
    public static void validatePipeline() {
        // Only fast-path swaps are checked here.
        if (!suspended) return;
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            Object dim = currentDimensionGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim = (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            // Example: after a move to another dimension, sameDim is false while the old slot can
            // still hold our Vanilla instance (slotIntact true). The old original then goes back
            // into the old slot, and a new swap is tried in the new dimension.
            boolean sameDim = dim != null && dim.equals(savedDimension);
            boolean slotIntact = perDim.get(savedDimension) == suspendedPipeline;
            if (sameDim && slotIntact) return; // 未变，无需处理

            // Local copies are needed because clearSaved and the suspendFast call below overwrite
            // the static saved fields.
            Object staleOriginal = savedPipeline;
            Object staleDim = savedDimension;
            Map<Field, Object> staleSettings = savedSettings;
            clearSaved();
            // The old dimension's slot still holds our Vanilla pipeline, so its original goes back.
            if (slotIntact && staleOriginal != null) {
                applySettings(staleSettings);
                perDim.put(staleDim, staleOriginal);
            }
            // Clearing the flag and our property first lets suspendFast pass its owner check and
            // start from empty state.
            suspended = false;
            if (OWNER_ID.equals(System.getProperty(PIPELINE_SUSPEND_OWNER_PROPERTY))) {
                System.clearProperty(PIPELINE_SUSPEND_OWNER_PROPERTY);
            }

            // 在当前维度重新挂起；失败则把原管线放回
            if (!suspendFast() && staleOriginal != null) {
                try {
                    applySettings(staleSettings);
                    Object m2 = pipelineManagerGetter.invoke(null);
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> perDim2 =
                            (Map<Object, Object>) pipelinesPerDimensionField.get(m2);
                    perDim2.putIfAbsent(staleDim, staleOriginal);
                    AC130Mod.LOGGER.info("[AC130] 重新挂起失败，已把原管线放回，光影保持正常。");
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] Pipeline validate failed.", t);
        }
    }

    /**
     * 静默的快速恢复：只有当槽位确实还是我们放进去的 Vanilla 时才放回原管线；
     * 若槽位已被替换就直接放弃这份旧引用。不递增重载计数，也不通知渲染器。
     */
    public static void restoreFast() {
        // 慢路径的恢复门是 slowPathSuspended，而非 suspended。
        if (slowPathSuspended) {
            // An API-path suspension is handed to restoreShaderPack, since this method only undoes
            // the fast swap.
            restoreShaderPack();
            return;
        }
        if (!suspended) return;
        // Uses the same identity check as restoreShaderPack, but with no counter bump, renderer
        // rebuild or logging. Exceptions are swallowed, and the finally block always clears the
        // state.
        try {
            Object manager = pipelineManagerGetter.invoke(null);
            @SuppressWarnings("unchecked")
            Map<Object, Object> perDim =
                    (Map<Object, Object>) pipelinesPerDimensionField.get(manager);
            if (perDim.get(savedDimension) == suspendedPipeline) {
                applySettings(savedSettings);
                perDim.put(savedDimension, savedPipeline);
                pipelineField.set(manager, savedPipeline);
            } else {
                releaseStalePipeline();
            }
        } catch (Throwable ignored) {
        } finally {
            suspended = false;
            clearSaved();
            if (OWNER_ID.equals(System.getProperty(PIPELINE_SUSPEND_OWNER_PROPERTY))) {
                System.clearProperty(PIPELINE_SUSPEND_OWNER_PROPERTY);
            }
        }
    }

    // --- 引擎开关快照/恢复 ---

    private static Map<Field, Object> snapshotSettings() throws IllegalAccessException {
        // An insertion-ordered map, so applySettings writes fields back in the order they were
        // read.
        Map<Field, Object> snapshot = new LinkedHashMap<>();
        for (Field f : worldRenderingSettings.getClass().getDeclaredFields()) {
            // Only instance fields of the singleton are captured; static fields are skipped.
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            snapshot.put(f, f.get(worldRenderingSettings));
        }
        return snapshot;
    }

    private static void applySettings(Map<Field, Object> snapshot) {
        if (snapshot == null) return;
        snapshot.forEach((f, v) -> {
            // Each field is written on its own, so one failing write does not stop the rest.
            try { f.set(worldRenderingSettings, v); } catch (Throwable ignored) {}
        });
    }

    // --- 不销毁被放弃的管线，只丢弃引用 ---

    private static void releaseStalePipeline() {
        // 引用由 clearSaved() 清空；此处只记录日志，不做任何销毁调用。
        if (savedPipeline != null) {
            // Only logs; no destroy call is made on the pipeline.
            AC130Mod.LOGGER.info("[AC130] 管线已被其它 mod 接管，放弃引用（不销毁，避免弄坏光影）。");
        }
    }

    private static void clearSaved() {
        savedPipeline = null;
        savedDimension = null;
        suspendedPipeline = null;
        savedSettings = null;
    }

    private static void bumpReloadCounter(Object manager) {
        try {
            // The counter field must be an int; any reflection failure leaves it unchanged.
            int counter = shaderReloadCounterField.getInt(manager);
            shaderReloadCounterField.setInt(manager, counter + 1);
        } catch (Throwable ignored) {
        }
    }

    private static void reloadLevelRenderer() {
        Minecraft mc = Minecraft.getInstance();
        // levelRenderer can be null, in which case nothing is rebuilt.
        if (mc.levelRenderer != null) {
            mc.levelRenderer.allChanged();
        }
    }

    private static void warnCannotSuspend() {
        // Warns at most once per run because the flag is never reset; no chat message is sent when
        // there is no player.
        if (warnedUnsuspendable) return;
        warnedUnsuspendable = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    Component.literal("§e[Thermal] §7无法挂起光影包，热成像效果可能不正确 / could not suspend shader pack"),
                    false
            );
        }
    }
}
