/*
 * Carries a snapshot of entities from server to client. encode writes a count followed by
 * fixed-layout records, decode rebuilds the list in the same field order, and handle passes the
 * list to EntitySmoother.setTargets on the client's main thread.
 */
package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C：实体列表，包含每个实体的 ID、坐标、朝向偏航和类型分类。
 */
public class EntityListPacket {
    private final List<EntityInfo> entities;

    public EntityListPacket(List<EntityInfo> entities) {
        this.entities = entities;
    }

    public List<EntityInfo> getEntities() {
        return this.entities;
    }

    /**
     * Each entity is written as a VarInt id, three doubles, a float and one byte, so a record
     * takes 29 bytes plus 1 to 5 for the id. decode must read the fields in exactly this order,
     * and the record's component order matches it.
     */
    public static void encode(EntityListPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.entities.size());
        for (EntityInfo e : msg.entities) {
            buf.writeVarInt(e.id());
            buf.writeDouble(e.x());
            buf.writeDouble(e.y());
            buf.writeDouble(e.z());
            buf.writeFloat(e.yaw());
            buf.writeByte(e.type());
        }
    }

    public static EntityListPacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<EntityInfo> entities = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entities.add(new EntityInfo(
                    buf.readVarInt(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readByte()
            ));
        }
        return new EntityListPacket(entities);
    }

    public static void handle(EntityListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // The nested supplier with Dist.CLIENT runs the EntitySmoother call only on the client
            // side, so a dedicated server never executes it.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    EntitySmoother.setTargets(msg.getEntities()));
        });
        context.setPacketHandled(true);
    }

    public record EntityInfo(int id, double x, double y, double z, float yaw, byte type) {}
}
