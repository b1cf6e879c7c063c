/*
 * Registers every custom payload under a single protocol version, split by direction.
 * Client-to-server payloads, including map requests, and the two-way effect payload are registered
 * the same way on every side. The three server-to-client payloads get real handlers only on the
 * client; a dedicated server registers the same types and codecs with a handler that does nothing.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 协议注册：所有 payload 集中注册，客户端 handler 按 {@link Dist} 区分——专用服务端不触达客户端类。
 */
public class PayloadRegistration {

    /**
     * Both sides derive this string from VersionInfo.version(), so they must agree on it for the
     * channels to match.
     */
    private static final String VERSION = String.valueOf(VersionInfo.version());

    private PayloadRegistration() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar(VERSION);

        // C2S：客户端 → 服务端
        registrar.playToServer(HitPayload.TYPE, HitPayload.STREAM_CODEC, HitPayload::handle);
        registrar.playToServer(SpawnPayload.TYPE, SpawnPayload.STREAM_CODEC, SpawnPayload::handle);
        registrar.playToServer(DespawnPayload.TYPE, DespawnPayload.STREAM_CODEC, DespawnPayload::handle);
        registrar.playToServer(ExplodePayload.TYPE, ExplodePayload.STREAM_CODEC, ExplodePayload::handle);
        registrar.playToServer(
                MapDataPayload.MapRequestPayload.TYPE,
                MapDataPayload.MapRequestPayload.STREAM_CODEC,
                MapDataPayload.MapRequestPayload::handle);

        // 双向
        registrar.playBidirectional(EffectPayload.TYPE, EffectPayload.STREAM_CODEC, EffectPayload::handle);

        // S2C：服务端 → 客户端。专用服务端上只注册编解码与空 handler，不加载客户端类。
        if (FMLEnvironment.dist == Dist.CLIENT) {
            registrar.playToClient(
                    MarkerSyncPayload.TYPE, MarkerSyncPayload.STREAM_CODEC,
                    (p, c) -> PacketHandlers.handleTargets(p, c));
            registrar.playToClient(
                    MapDataPayload.TYPE, MapDataPayload.STREAM_CODEC,
                    (p, c) -> PacketHandlers.handleColorMap(p, c));
            registrar.playToClient(
                    ConfigSyncPayload.TYPE, ConfigSyncPayload.STREAM_CODEC,
                    (p, c) -> PacketHandlers.handleConfig(p, c));
        } else {
            // The same types and codecs are still registered, so both sides declare identical
            // channels even though nothing is handled here.
            registrar.playToClient(MarkerSyncPayload.TYPE, MarkerSyncPayload.STREAM_CODEC, (p, c) -> ignore(p, c));
            registrar.playToClient(MapDataPayload.TYPE, MapDataPayload.STREAM_CODEC, (p, c) -> ignore(p, c));
            registrar.playToClient(ConfigSyncPayload.TYPE, ConfigSyncPayload.STREAM_CODEC, (p, c) -> ignore(p, c));
        }

        AC130Mod.LOGGER.debug("[AC130] 网络注册完成，协议版本 {}", VERSION);
    }

    /** 专用服务端不渲染，不应收到这些 payload；若收到直接忽略。 */
    private static void ignore(Object payload, IPayloadContext ctx) {
    }
}
