/*
 * Carries a snapshot of marker targets from server to client, each with an id, a position, a
 * height and a type byte. The wire form is a VarInt count followed by each target's fields in a
 * fixed order. readList must read the fields in exactly the order write emits them.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C 载荷：目标标记快照。
 */
public record MarkerSyncPayload(List<MarkerTarget> targets) implements CustomPacketPayload {

    public static final Type<MarkerSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "marker_sync"));

    public static final StreamCodec<FriendlyByteBuf, MarkerSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MarkerSyncPayload::write, MarkerSyncPayload::new);

    private MarkerSyncPayload(FriendlyByteBuf buf) {
        this(readList(buf));
    }

    private static List<MarkerTarget> readList(FriendlyByteBuf buf) {
        // The count comes from the packet itself and also sets the list's starting capacity.
        int n = buf.readVarInt();
        List<MarkerTarget> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new MarkerTarget(
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readByte()));
        }
        return list;
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(targets.size());
        for (MarkerTarget t : targets) {
            buf.writeVarInt(t.id());
            buf.writeDouble(t.x());
            buf.writeDouble(t.y());
            buf.writeDouble(t.z());
            buf.writeFloat(t.height());
            // writeByte keeps only the low 8 bits, so the byte type survives the round trip
            // unchanged.
            buf.writeByte(t.type());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record MarkerTarget(int id, double x, double y, double z, float height, byte type) {
    }
}
