/*
 * Entry point of the mod, run once when the mod is constructed. It registers the common config
 * spec and listens for that config's loading and reloading so ConfigHolder can refresh its cached
 * values. It attaches the entity, sound and item registers to the mod event bus and defers network
 * channel setup to common setup. Constants holds scan sizes and ARGB colours shared by other code.
 */
package com.elmenix.ac130;

import com.elmenix.ac130.effects.ConfigHolder;
import com.elmenix.ac130.effects.ElmenixEntities;
import com.elmenix.ac130.effects.NetworkHandler;
import com.elmenix.ac130.effects.Sounds;
import com.elmenix.ac130.item.ModItems;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("ac130")
public class AC130Mod {

    public static final String MOD_ID = "ac130";
    public static final Logger LOGGER  = LoggerFactory.getLogger(MOD_ID);

    public AC130Mod() {
        // Register the common config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ConfigHolder.SPEC);

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Refresh cached config values when the config file changes/loads.
        modBus.addListener((ModConfigEvent.Loading e) -> {
            // The mod-id check means only this mod's own config files trigger a refresh; the
            // Reloading listener below applies the same filter.
            if (e.getConfig().getModId().equals(MOD_ID)) ConfigHolder.refresh();
        });
        modBus.addListener((ModConfigEvent.Reloading e) -> {
            if (e.getConfig().getModId().equals(MOD_ID)) ConfigHolder.refresh();
        });

        // The registers are attached to the mod bus here in the constructor, so they are in place
        // before the registration events fire.
        ElmenixEntities.ENTITIES.register(modBus);
        Sounds.SOUNDS.register(modBus);
        ModItems.items.register(modBus);
        modBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs NetworkHandler.register on the main thread after the parallel setup
        // stage, not on the setup worker thread.
        event.enqueueWork(NetworkHandler::register);
    }

    /** Tunable constants. */
    public static final class Constants {
        /**
         * Blocks added on every side of the elmenix's bounding box when scanning for entities.
         */
        public static final int SCAN_RANGE          = 300;
        public static final int SCAN_HEIGHT         = 28;
        /**
         * ARGB values whose top byte 0xFF gives full opacity.
         */
        public static final int COLOR_GREEN  = 0xFF35E06A;
        public static final int COLOR_ORANGE = 0xFFFF3B30;
        public static final int COLOR_AMBER  = 0xFFFF9500;

        private Constants() {}
    }
}
