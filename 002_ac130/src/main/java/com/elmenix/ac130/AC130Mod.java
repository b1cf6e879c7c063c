/*
 * Mod entry point, constructed once with the mod event bus. It registers the common config and
 * listens for that config's load and reload events to refresh the cached values. It then attaches
 * the entity, sound and item registers and the network payload registration listener to the same
 * bus. The nested Dimensions class only holds shared numeric and colour constants.
 */
package com.elmenix.ac130;

import com.elmenix.ac130.core.ElmenixConfig;
import com.elmenix.ac130.core.ElmenixEntities;
import com.elmenix.ac130.core.ModSounds;
import com.elmenix.ac130.core.PayloadRegistration;
import com.elmenix.ac130.item.ModItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AC130Mod.MOD_ID)
public class AC130Mod {
    public static final String MOD_ID = "ac130";
    public static final Logger LOGGER = LoggerFactory.getLogger("ac130");

    /**
     * Registers have to be attached here in the constructor, before the bus posts its registry
     * events, or their entries are never registered.
     */
    public AC130Mod(IEventBus modEventBus, ModContainer modContainer) {
        // 注册配置文件（COMMON 类型）
        modContainer.registerConfig(ModConfig.Type.COMMON, ElmenixConfig.SPEC);
        // 配置加载/热重载后刷新缓存值
        modEventBus.addListener((ModConfigEvent.Loading e) -> {
            // The mod id check keeps the refresh limited to this mod's own config file.
            if (e.getConfig().getModId().equals(MOD_ID)) ElmenixConfig.refresh();
        });
        modEventBus.addListener((ModConfigEvent.Reloading e) -> {
            if (e.getConfig().getModId().equals(MOD_ID)) ElmenixConfig.refresh();
        });

        // 注册实体
        ElmenixEntities.entityTypes.register(modEventBus);
        // 注册音效
        ModSounds.SOUNDS.register(modEventBus);
        // 注册物品
        ModItems.deferredItems.register(modEventBus);
        // 注册载荷网络包
        modEventBus.addListener(PayloadRegistration::register);
    }

    /** 尺寸常量和颜色常量 */
    public static final class Dimensions {
        /**
         * The private constructor stops anyone creating an instance; the class is only a holder
         * for constants.
         */
        private Dimensions() {}

        /** 范围（方块） */
        public static final int RANGE = 300;
        public static final int SIZE = 28;

        // 颜色（ARGB）
        public static final int COLOR_DARK = 0xFF35E06A;
        /**
         * The high byte 0xFF is full alpha, so these colours draw fully opaque.
         */
        public static final int COLOR_RED = 0xFFFF3B30;
        public static final int COLOR_ORANGE = 0xFFFF9500;
    }
}
