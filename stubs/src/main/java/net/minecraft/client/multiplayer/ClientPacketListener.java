// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft 1.21.1): the client's end of its connection:
// sends payloads to the server and applies what the server sends (at the client's next tick).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import standin.Traffic;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        // Messages arrive as objects queued onto the client thread; Minecraft reads encoded
        // packets from its connection.
        serverPlayer.connection.setClient(message -> minecraft.execute(() -> receive(message)));
    }

    public void sendToServer(CustomPacketPayload payload) {
        Traffic.note(serverPlayer.getScoreboardName() + " -> server", payload.type().id().toString());
        IPayloadContext context = () -> serverPlayer;
        // Hands the payload object to the server handler on its thread, dropped after disconnect;
        // Minecraft sends it through the connection.
        serverPlayer.getServer().execute(() -> {
            if (!serverPlayer.hasDisconnected()) NetworkRegistry.handle(payload, context);
        });
    }

    private void receive(Object message) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (message instanceof CustomPacketPayload payload) {
            Player player = minecraft.player;
            NetworkRegistry.handle(payload, () -> player);
        } else if (message instanceof ClientboundAddEntityPacket p) {
            // Players are named from their id; Minecraft builds the RemotePlayer from the profile
            // in the player list.
            Entity e = p.getType() == EntityType.PLAYER ? new RemotePlayer(level, "player#" + p.getId()) : p.getType().create(level);
            if (e == null) return;
            e.setId(p.getId());
            e.setUUID(p.getUUID());
            e.setPos(p.getX(), p.getY(), p.getZ());
            e.setYRot(p.getYRot());
            e.setXRot(p.getXRot());
            e.xo = e.xOld = p.getX();
            e.yo = e.yOld = p.getY();
            e.zo = e.zOld = p.getZ();
            e.yRotO = p.getYRot();
            level.addEntity(e);
        } else if (message instanceof ClientboundSetEntityDataPacket p) {
            Entity e = level.getEntity(p.id());
            if (e != null) e.getEntityData().assignValues(p.packedItems());
        } else if (message instanceof ClientboundTeleportEntityPacket p) {
            Entity e = level.getEntity(p.getId());
            if (e != null) e.lerpTo(p.getX(), p.getY(), p.getZ(), p.getyRot(), p.getxRot(), 3);
        } else if (message instanceof ClientboundRemoveEntitiesPacket p) {
            for (int id : p.getEntityIds()) level.removeEntity(id);
        } else if (message instanceof ClientboundEntityEventPacket p) {
            if (p.getEntity(level) instanceof LivingEntity living) living.handleEntityEvent(p.getEventId());
        } else if (message instanceof ClientboundLevelChunkWithLightPacket p) {
            level.getChunkSource().replaceWithPacketData(p.getX(), p.getZ(), p.getChunk());
            // Only marks the chunk dirty; Minecraft also applies the packet's light data and
            // dirties each section.
            minecraft.levelRenderer.setChunkDirty(level, p.getX(), p.getZ());
        } else if (message instanceof ClientboundSetChunkCacheCenterPacket p) {
            level.getChunkSource().updateViewCenter(p.getX(), p.getZ());
        } else if (message instanceof ClientboundSetChunkCacheRadiusPacket p) {
            level.getChunkSource().updateViewRadius(p.getRadius());
        }
    }
}
