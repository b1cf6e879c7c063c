/*
 * A client request with no fields: StreamCodec.unit writes no bytes and always decodes to the
 * shared INSTANCE. The handler ignores the payload's content. For a server player it discards that
 * player's planes through SpawnPayload.removeOwned.
 */
package com.elmenix.ac130.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端 → 服务端：请求召回自己的炮艇。 */
public record DespawnPayload() implements CustomPacketPayload {

    public static final DespawnPayload INSTANCE = new DespawnPayload();

    public static final Type<DespawnPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix_despawn"));

    public static final StreamCodec<FriendlyByteBuf, DespawnPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DespawnPayload payload, IPayloadContext context) {
        // A non-ServerPlayer context, as on a client, does nothing.
        if (!(context.player() instanceof ServerPlayer player)) return;
        SpawnPayload.removeOwned(player.serverLevel(), player);
    }
}
