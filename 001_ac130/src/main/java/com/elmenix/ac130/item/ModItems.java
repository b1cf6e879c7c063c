/*
 * Registers a single item, "elmenix_beacon", in a deferred item register for the "ac130"
 * namespace. The nested Tabs class listens on the mod event bus and adds that item only while the
 * contents of the tab keyed CreativeModeTabs.f_256797_ are being built.
 */
package com.elmenix.ac130.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

    private ModItems() {
    }

    /**
     * The item supplier is registered on this register, so elmenixBeacon depends on it.
     */
    public static final DeferredRegister<Item> itemRegister =
            DeferredRegister.create(ForgeRegistries.ITEMS, "ac130");

    /**
     * Registered as "elmenix_beacon" with plain Item behaviour and no subclass.
     */
    public static final RegistryObject<Item> elmenixBeacon = itemRegister.register("elmenix_beacon",
            () -> new Item(new Item.Properties().m_41487_(16)));

    // ++++++++++++++++++++ Creative Tab +++++++++++++++++++

    @Mod.EventBusSubscriber(modid = "ac130", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Tabs {

        private Tabs() {
        }

        @SubscribeEvent
        public static void addToTab(BuildCreativeModeTabContentsEvent event) {
            // The tab key is compared by reference, and the item is added to no other tab.
            if (event.getTabKey() == CreativeModeTabs.f_256797_) {
                event.accept(elmenixBeacon);
            }
        }
    }
}
