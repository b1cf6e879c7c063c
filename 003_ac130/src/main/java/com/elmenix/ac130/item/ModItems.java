/*
 * Registers the mod's one item through a deferred register under the "ac130" namespace, and a
 * nested subscriber on the mod event bus adds that item to one creative tab when the tab's
 * contents are built.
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

/**
 * 物品注册。只有一个东西：炮艇信标，放在创造模式战斗物品栏里。
 */
public final class ModItems
{
    /**
     * Entries are created lazily: the supplier passed to register runs only when Forge fires
     * registration for this register, so elmenixBeacon cannot be resolved before that.
     */
    public static final DeferredRegister<Item> items =
            DeferredRegister.create(ForgeRegistries.ITEMS, "ac130");

    /** 炮艇信标：最多叠 16 个。 */
    public static final RegistryObject<Item> elmenixBeacon = items.register("elmenix_beacon",
            () -> new Item(new Item.Properties().m_41487_(16)));

    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private ModItems() {}

    @Mod.EventBusSubscriber(modid = "ac130", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Tabs
    {
        private Tabs() {}

        @SubscribeEvent
        public static void addToTab(BuildCreativeModeTabContentsEvent event)
        {
            // The tab key is compared by reference, and every other tab is left untouched, so the
            // beacon appears only in this one.
            if (event.getTabKey() == CreativeModeTabs.f_256797_)
                event.accept(elmenixBeacon);
        }
    }
}
