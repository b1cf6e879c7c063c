/*
 * On the client mod bus, registers a repository source that offers a built-in resource pack backed
 * by ProtectedPackResources, but only when EncryptedResources reports it is available. The pack
 * itself is built inside the lambda through Pack.readMetaAndCreate each time the repository asks
 * its sources for packs. A null result is not offered.
 */
package com.elmenix.ac130.pack;

import com.elmenix.ac130.AC130Mod;
import com.elmenix.ac130.core.EncryptedResources;
import com.elmenix.ac130.core.ProtectedPackResources;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/** 客户端资源且加密资源可用时，在内置包源加入加密资源包。 */
@EventBusSubscriber(modid = "ac130", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PackHook {

    private PackHook() {}

    @SubscribeEvent
    public static void addPacks(AddPackFindersEvent event) {
        // Server data packs also fire this event; only the client resource repository receives the
        // pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        if (!EncryptedResources.isAvailable()) return;
        try {
            PackLocationInfo info = new PackLocationInfo(
                    "ac130_protected", Component.literal("AC-130 Assets"),
                    PackSource.BUILT_IN, Optional.empty());
            // required = true, default position TOP so its assets override lower packs, and
            // fixedPosition = false so the player may still reorder it.
            PackSelectionConfig selection = new PackSelectionConfig(true, Pack.Position.TOP, false);
            event.addRepositorySource(consumer -> {
                Pack pack = Pack.readMetaAndCreate(info,
                        new ProtectedPackResources.ProtectedPackSupplier(info),
                        PackType.CLIENT_RESOURCES, selection);
                if (pack != null) consumer.accept(pack);
            });
            // Logged when the source is registered; the pack is created later, when the repository
            // runs the lambda, outside this try block.
            AC130Mod.LOGGER.info("[AC130] 加密资源包已挂载。");
        } catch (Throwable t) {
            // Any failure while building the source is logged and swallowed, so mod loading
            // continues without the pack.
            AC130Mod.LOGGER.error("[AC130] 加密资源包挂载失败，资源可能缺失。", t);
        }
    }
}
