/*
 * Adds a client-only resource pack, backed by EncryptedPackResources, to the client resource
 * repository when Forge fires its pack-finder event on the mod bus. It skips server data packs and
 * skips everything when EncryptedAssets reports nothing available. Any throwable raised while
 * adding the source is logged rather than propagated.
 */
package com.elmenix.ac130.pack;

import com.elmenix.ac130.AC130Mod;
import com.elmenix.ac130.effects.EncryptedAssets;
import com.elmenix.ac130.effects.EncryptedPackResources;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ac130", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PackHook {
    private PackHook() {
    }

    @SubscribeEvent
    public static void addPacks(AddPackFindersEvent event) {
        // Data-pack finders are ignored because this pack only carries client resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        if (!EncryptedAssets.isAvailable()) {
            return;
        }
        try {
            event.addRepositorySource(consumer -> {
                // Each call of the resources supplier makes a new EncryptedPackResources, and
                // Position.TOP places the pack above the others in load order.
                Pack pack = Pack.m_245429_("ac130_protected", Component.m_237113_("AC-130 Assets"), true,
                        id -> new EncryptedPackResources(), PackType.CLIENT_RESOURCES, Pack.Position.TOP, PackSource.f_10528_);
                // A null pack is not handed to the consumer, so nothing is listed in that case.
                if (pack != null) {
                    consumer.accept(pack);
                }
            });
            AC130Mod.LOGGER.info("[AC130] 加密资源包已挂载。");
        } catch (Throwable t) {
            AC130Mod.LOGGER.error("[AC130] 加密资源包挂载失败，资源可能缺失。", t);
        }
    }
}
