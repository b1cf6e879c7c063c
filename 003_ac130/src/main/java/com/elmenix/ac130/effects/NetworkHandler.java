/*
 * Binds eight packet classes to indices 0–7 on the ac130:main channel, each with its encode,
 * decode and handle methods. MapSampler.sendTile checks channel for null, so register() has to run
 * before map tiles can be sent.
 */
package com.elmenix.ac130.effects;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络通道注册中心。
 * <p>
 * 集中管理所有 C↔S 数据包的注册。通道版本号固定为 "1"，两端协议必须一致。
 * 通道名为 ac130:main。
 */
public class NetworkHandler {
    /**
     * 协议版本号；客户端和服务端必须匹配，否则拒绝连接。
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * 网络通道实例，由 {@link #register()} 初始化后供各 Packet 的 send 调用。
     */
    public static SimpleChannel channel;

    /**
     * 注册全部数据包类型。
     */
    public static void register() {
        // The same string is offered and required in both directions, so a peer that reports any
        // other version value is refused.
        channel = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("ac130", "main"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals
        );
        // The first argument is the index sent ahead of each packet. Both sides must give the same
        // class the same index, so renumbering calls for a different PROTOCOL_VERSION.
        channel.registerMessage(0, BarrageStrikePacket.class,
                BarrageStrikePacket::encode, BarrageStrikePacket::decode, BarrageStrikePacket::handle);
        channel.registerMessage(1, LaunchPacket.class,
                LaunchPacket::encode, LaunchPacket::decode, LaunchPacket::handle);
        channel.registerMessage(2, StopPacket.class,
                StopPacket::encode, StopPacket::decode, StopPacket::handle);
        channel.registerMessage(3, StrikePacket.class,
                StrikePacket::encode, StrikePacket::decode, StrikePacket::handle);
        channel.registerMessage(4, EffectPacket.class,
                EffectPacket::encode, EffectPacket::decode, EffectPacket::handle);
        channel.registerMessage(5, EntityListPacket.class,
                EntityListPacket::encode, EntityListPacket::decode, EntityListPacket::handle);
        channel.registerMessage(6, MapDataPacket.class,
                MapDataPacket::encode, MapDataPacket::decode, MapDataPacket::handle);
        channel.registerMessage(7, MapDataPacket.MapRequestPacket.class,
                MapDataPacket.MapRequestPacket::encode, MapDataPacket.MapRequestPacket::decode, MapDataPacket.MapRequestPacket::handle);
    }
}
