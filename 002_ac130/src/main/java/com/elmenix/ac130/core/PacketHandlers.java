/*
 * Client-only handlers that copy each received network payload into client-side state: marker
 * targets, map tile colours, synced config and effect events.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@OnlyIn(Dist.CLIENT)
public final class PacketHandlers {

    private PacketHandlers() {
    }

    public static void handleTargets(MarkerSyncPayload payload, IPayloadContext context) {
        TrackedPositions.setTargets(payload.targets());
    }

    public static void handleColorMap(MapDataPayload payload, IPayloadContext context) {
        MapTileCache.storeTile(payload.originX(), payload.originZ(), payload.colors());
    }

    public static void handleConfig(ConfigSyncPayload payload, IPayloadContext context) {
        // While an integrated server is running, the synced config is ignored and local values
        // stay in effect.
        if (Minecraft.getInstance().hasSingleplayerServer()) {
            return;
        }
        // Only keys in CLIENT_KEYS are applied. A non-null result is an error message, which is
        // logged as a warning while the local config stays in use.
        String error = ElmenixConfig.applyConfigText(payload.toml(), ConfigSyncPayload.CLIENT_KEYS);
        if (error != null) {
            AC130Mod.LOGGER.warn("[AC130] 服务端配置同步失败，继续用本地配置：{}", error);
        }
    }

    public static void handleEffect(EffectPayload payload) {
        SoundScheduler.handleEvent(payload.kind(), new Vec3(payload.fx(), payload.fy(), payload.fz()),
                new Vec3(payload.tx(), payload.ty(), payload.tz()), payload.id());
    }
}
