/*
 * Registers one item, stackable to 16, under the ac130 namespace through a deferred register, and
 * adds it to the vanilla Combat creative tab when that tab's contents are built. As with any
 * NeoForge deferred register, the item exists only once deferredItems is registered with the mod
 * event bus.
 */
package com.elmenix.ac130.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    /**
     * All items register under the "ac130" namespace, so the item id is ac130:elmenix_beacon.
     */
    public static final DeferredRegister.Items deferredItems =
            DeferredRegister.createItems("ac130");

    /** 武直信标，最多堆叠 16 个。 */
    public static final DeferredItem<Item> elmenixBeaconItem =
            deferredItems.registerSimpleItem("elmenix_beacon",
                    new Item.Properties().stacksTo(16));

    private ModItems() {
    }

    /**
     * BuildCreativeModeTabContentsEvent fires on the mod bus, which is why this subscriber sets
     * bus = MOD.
     */
    @EventBusSubscriber(modid = "ac130", bus = EventBusSubscriber.Bus.MOD)
    public static final class Tabs {
        private Tabs() {
        }

        @SubscribeEvent
        public static void addToTab(BuildCreativeModeTabContentsEvent event) {
            // Tabs are matched by key; for every other tab the event is left untouched.
            if (event.getTabKey() == CreativeModeTabs.COMBAT) {
                event.accept(elmenixBeaconItem);
            }
        }
    }
}
