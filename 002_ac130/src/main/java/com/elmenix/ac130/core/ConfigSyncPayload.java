/*
 * Carries the full config file text from server to client as one UTF string. The codec pairs the
 * private buffer constructor with write, so both sides handle that single field in the same way.
 * sendTo and sendToAll each read the text through ElmenixConfig.readConfigText and send nothing
 * when it returns null. Both log a failed send instead of rethrowing it. CLIENT_KEYS lists dotted
 * config paths for use outside this file; nothing here reads them.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** 服务端 → 客户端的配置下发。 */
public record ConfigSyncPayload(String toml) implements CustomPacketPayload {

    public static final Type<ConfigSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "config_sync"));

    /** 须随配置文件同步到客户端的键（点分路径）。 */
    public static final String[] CLIENT_KEYS = {
            "render",
            "explosion.legacyEffect",
            "explosion.legacyEffectThermal"
    };

    /**
     * Shared cap for readUtf and writeUtf, so both ends agree on the longest config text the
     * packet may carry.
     */
    private static final int MAX_LEN = 262144;

    public static final StreamCodec<FriendlyByteBuf, ConfigSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ConfigSyncPayload::write, ConfigSyncPayload::new);

    private ConfigSyncPayload(FriendlyByteBuf buf) {
        this(buf.readUtf(MAX_LEN));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(toml, MAX_LEN);
    }

    @Override
    public Type<ConfigSyncPayload> type() {
        return TYPE;
    }

    /** 向单个玩家下发；配置未就绪则跳过，发送失败只记日志。 */
    public static void sendTo(ServerPlayer player) {
        String toml = ElmenixConfig.readConfigText();
        if (toml == null) return;
        try {
            PacketDistributor.sendToPlayer(player, new ConfigSyncPayload(toml));
        } catch (Throwable t) {
            AC130Mod.LOGGER.warn("[AC130] 下发配置失败：{}", String.valueOf(t.getMessage()));
        }
    }

    /** 重新下发给所有在线玩家。同上吞异常。 */
    public static void sendToAll() {
        // The text is read once and one payload object goes to every online player, so all clients
        // receive identical content.
        String toml = ElmenixConfig.readConfigText();
        if (toml == null) return;
        try {
            PacketDistributor.sendToAllPlayers(new ConfigSyncPayload(toml));
        } catch (Throwable t) {
            AC130Mod.LOGGER.warn("[AC130] 重新下发配置失败：{}", String.valueOf(t.getMessage()));
        }
    }
}
