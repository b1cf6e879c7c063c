/*
 * Records which terrain renderer is loaded, checking Sodium before Embeddium and falling back to
 * vanilla, and logs the name. isSupported returns true in every case.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import net.neoforged.fml.ModList;

/**
 * 记录当前使用的地形渲染器。
 */
public final class RendererDetector {
    private RendererDetector() {}

    private static boolean initialized = false;
    private static String rendererName = "vanilla";

    public static boolean isSupported() {
        return true;
    }

    public static String getRendererName() {
        return rendererName;
    }

    /** 初始化时记录当前使用的渲染器名称 */
    public static void init() {
        // Later calls return at once, so the name is fixed by the first init.
        if (initialized) return;
        initialized = true;
        try {
            if (ModList.get().isLoaded("sodium")) {
                rendererName = "Sodium";
            } else if (ModList.get().isLoaded("embeddium")) {
                rendererName = "Embeddium";
            } else {
                rendererName = "vanilla";
            }
        } catch (Throwable t) {
            // Any Throwable from querying the mod list leaves the name as "unknown".
            rendererName = "unknown";
        }
        AC130Mod.LOGGER.info("[AC130] 区块热源集成：走 NeoForge AddSectionGeometryEvent，"
                + "当前地形渲染器 = {}。", rendererName);
    }
}
