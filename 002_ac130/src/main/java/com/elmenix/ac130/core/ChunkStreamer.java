/*
 * Streams chunks and living entities around each owned FlightEntity to its owner's client, centred
 * on the plane's chunk instead of the player's. Each tick call does the whole cycle for every
 * plane whose owner is a ServerPlayer in the same level. It records the plane position, holds a
 * ticket on the plane's chunk, moves the client's chunk-cache centre and radius, and requests and
 * sends chunks ring by ring. On fixed tick multiples it also renews tickets, prunes far ones and
 * syncs entities. Per-owner progress lives in PlayerStreamState inside static maps shared with the
 * public methods, and an owner no longer seen flying is handed back a player-centred view by
 * resetStream.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Streams world chunks + entities to the owner of each flying plane,
 * centred on the plane instead of on the player. Streamed chunks are
 * remembered as "sent" and are trimmed gradually on periodic refreshes.
 *
 * Strategy:
 * - Add REGION chunk tickets around the plane to force chunk generation/loading.
 * - Send vanilla chunk packets directly to the owner connection once loaded.
 * - Track/send nearby living entities via addEntity packets.
 *
 * Tuning knobs live here as constants for easy performance tuning.
 */
public final class ChunkStreamer {
    private static final int MIN_VIEW_DISTANCE = 4;
    private static final int MAX_VIEW_DISTANCE = 32;
    private static final int MIN_CHUNK_RADIUS = 4;
    /**
     * Distance in blocks that the plane's bounding box is grown by when syncEntities collects
     * candidate entities.
     */
    private static final double SEARCH_RADIUS = 160.0;
    /**
     * Per-plane budgets for one queueChunks call: at most 16 chunk packets sent and 24 new stream
     * tickets added.
     */
    private static final int MAX_CHUNKS_PER_TICK = 16;
    private static final int MAX_TICKETS_PER_TICK = 24;
    private static final int CHUNK_REFRESH_INTERVAL = 2;
    /**
     * Every 20 ticks updateViewCenter resends radius and centre and trims sent chunks, and
     * pruneFarTickets drops far tickets.
     */
    private static final int CHUNK_PRUNE_INTERVAL = 20;
    /**
     * trimSentChunks forgets size/20 of the sent chunks per refresh, but never fewer than one.
     */
    private static final int CHUNK_TRIM_DIVISOR = 20;
    /**
     * One ticket per requested chunk; the last argument is the ticket lifespan in ticks, so a
     * ticket lapses 400 ticks after it was last added.
     */
    private static final TicketType<ChunkPos> STREAM_TICKET =
            TicketType.create("ac130_stream", Comparator.comparingLong(ChunkPos::toLong), 400);
    /**
     * Held on the plane's own chunk and re-added every tick, so it lapses 60 ticks after the plane
     * was last seen.
     */
    private static final TicketType<ChunkPos> PLANE_TICKET =
            TicketType.create("ac130_plane", Comparator.comparingLong(ChunkPos::toLong), 60);
    /**
     * Pending stream tickets are re-added every 100 ticks, well inside their 400-tick lifespan.
     */
    private static final int FORCE_TICKET_INTERVAL = 100;

    /**
     * Keyed by owner UUID; tick removes an entry on the first call that does not see that owner's
     * plane.
     */
    private static final Map<UUID, PlayerStreamState> streamStates = new HashMap<>();
    private static final Map<UUID, Vec3> planePositions = new HashMap<>();
    /**
     * Read by getEffectiveViewDistance, where a value of zero or less counts as no override;
     * entries stay until replaced.
     */
    private static final Map<UUID, Integer> viewDistanceOverrides = new HashMap<>();
    /**
     * Extra blocks added to the track range before an untracked entity is taken over here, giving
     * hysteresis against the vanilla tracker.
     */
    private static final double HIDE_MARGIN = 24.0;

    private ChunkStreamer() {}

    public static void setViewDistanceOverride(UUID playerId, int radiusChunks) {
        viewDistanceOverrides.put(playerId, radiusChunks);
    }

    /**
     * Returns null when no plane for this owner was seen on the latest tick, or after
     * removePlayer.
     */
    public static Vec3 getPlanePosition(UUID ownerId) {
        return planePositions.get(ownerId);
    }

    /**
     * Must run once per server tick; tickCount drives the 2, 20 and 100 tick periods below.
     */
    public static void tick(MinecraftServer server) {
        Set<UUID> activeOwners = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (var entity : level.getAllEntities()) {
                if (!(entity instanceof FlightEntity plane)) continue;
                UUID ownerId = plane.getOwnerUUID();
                if (ownerId == null) continue;
                var owner = level.getPlayerByUUID(ownerId);
                // Planes without an owner, or whose owner is not a ServerPlayer in this same
                // level, are skipped and so count as inactive.
                if (!(owner instanceof ServerPlayer serverPlayer)) continue;

                activeOwners.add(ownerId);
                planePositions.put(ownerId, plane.position());

                PlayerStreamState state = streamStates.computeIfAbsent(ownerId, id -> new PlayerStreamState());
                state.tickCount++;

                // Flooring before the shift keeps negative coordinates correct: x = -0.5 floors to
                // -1 and -1 >> 4 is chunk -1, where a plain int cast would give chunk 0.
                int planeChunkX = (int) Math.floor(plane.getX()) >> 4;
                int planeChunkZ = (int) Math.floor(plane.getZ()) >> 4;
                ServerLevel serverLevel = level;
                // Ticket distance 2 keeps a small area around the plane's chunk loaded even
                // outside the streamed radius.
                serverLevel.getChunkSource().addRegionTicket(
                        PLANE_TICKET,
                        new ChunkPos(planeChunkX, planeChunkZ),
                        2,
                        new ChunkPos(planeChunkX, planeChunkZ));

                // The cache centre is moved before chunks are sent, because the client ignores
                // chunk packets that fall outside its cache area.
                updateViewCenter(serverLevel, serverPlayer, state, planeChunkX, planeChunkZ);

                queueChunks(serverLevel, serverPlayer, state, planeChunkX, planeChunkZ);

                if (state.tickCount % FORCE_TICKET_INTERVAL == 0) {
                    reapplyPendingTickets(serverLevel, state);
                }

                if (state.tickCount % CHUNK_PRUNE_INTERVAL == 0) {
                    pruneFarTickets(serverLevel, serverPlayer, state, planeChunkX, planeChunkZ);
                }

                if (state.tickCount % 2 == 0) {
                    syncEntities(serverLevel, serverPlayer, plane, state);
                }
            }
        }

        // Clean up players no longer flying
        var it = streamStates.entrySet().iterator();
        // Any state whose owner was not seen in this pass is torn down; resetStream only runs if
        // the player is still online, but the state and position are dropped either way.
        while (it.hasNext()) {
            var entry = it.next();
            if (!activeOwners.contains(entry.getKey())) {
                ServerPlayer removed = server.getPlayerList().getPlayer(entry.getKey());
                if (removed != null) {
                    resetStream(removed, entry.getValue());
                }
                planePositions.remove(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * Keeps the client's chunk cache centred on the plane. Radius and centre are sent together
     * when the server view distance or computed radius changes, and again every 20 ticks;
     * otherwise only a changed centre chunk is sent.
     */
    private static void updateViewCenter(ServerLevel level, ServerPlayer player, PlayerStreamState state, int chunkX, int chunkZ) {
        int serverViewDistance = getServerViewDistance(level);
        int effectiveViewDistance = getEffectiveViewDistance(level, player);
        // The client cache is four chunks wider than the streamed radius: an effective distance of
        // 10 gives a client radius of 14.
        int clientViewDistance = effectiveViewDistance + 4;
        boolean forceSend = false;

        if (state.serverViewDistance != serverViewDistance) {
            state.serverViewDistance = serverViewDistance;
            // A new server view distance forgets every sent chunk, so queueChunks sends them all
            // again.
            state.sentChunks.clear();
            forceSend = true;
        }

        if (state.viewDistance != clientViewDistance) {
            forceSend = true;
        }

        if (forceSend || state.tickCount % CHUNK_PRUNE_INTERVAL == 0) {
            state.viewDistance = clientViewDistance;
            player.connection.send(new ClientboundSetChunkCacheRadiusPacket(clientViewDistance));
            player.connection.send(new ClientboundSetChunkCacheCenterPacket(chunkX, chunkZ));
            state.lastCenter = ChunkPos.asLong(chunkX, chunkZ);
            // Only the periodic refresh trims, so forgotten chunks are resent by queueChunks at a
            // steady rate.
            if (!forceSend) {
                trimSentChunks(state);
            }
            return;
        }

        long center = ChunkPos.asLong(chunkX, chunkZ);
        if (center != state.lastCenter) {
            state.lastCenter = center;
            player.connection.send(new ClientboundSetChunkCacheCenterPacket(chunkX, chunkZ));
        }
    }

    private static void trimSentChunks(PlayerStreamState state) {
        int size = state.sentChunks.size();
        if (size == 0) {
            return;
        }
        // With 300 sent chunks this forgets 15; with 10 it forgets 1. The LinkedHashSet iterates
        // in insertion order, so the earliest-sent go first.
        int removeCount = Math.max(1, size / CHUNK_TRIM_DIVISOR);
        var it = state.sentChunks.iterator();
        while (removeCount-- > 0 && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    private static int getServerViewDistance(ServerLevel level) {
        try {
            return level.getServer().getPlayerList().getViewDistance();
        } catch (Throwable ignored) {
            // Falls back to 10 chunks if the lookup throws.
            return 10;
        }
    }

    /**
     * Takes the smaller of the override and the server distance, clamped to 4..32. With a server
     * distance of 12, an override of 20 gives 12, and an override of 2 gives 4.
     */
    private static int getEffectiveViewDistance(ServerLevel level, ServerPlayer player) {
        int serverViewDistance = getServerViewDistance(level);
        Integer override = viewDistanceOverrides.get(player.getUUID());
        int desiredViewDistance = (override != null && override > 0) ? override : serverViewDistance;
        return Math.max(MIN_VIEW_DISTANCE, Math.min(MAX_VIEW_DISTANCE, Math.min(desiredViewDistance, serverViewDistance)));
    }

    /**
     * Requests and sends chunks within a circle of the effective radius around the plane chunk,
     * nearest first. Chunks not yet loaded keep their ticket and get another send attempt on later
     * ticks.
     */
    private static void queueChunks(ServerLevel level, ServerPlayer player, PlayerStreamState state, int chunkX, int chunkZ) {
        int radius = getEffectiveViewDistance(level, player);
        int chunksSent = 0;
        int ticketsAdded = 0;

        // Walk outward ring by ring so the nearest chunks are requested and sent first
        for (int ring = 0; ring <= radius; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Keeps only cells on the square ring at this step, e.g. the 8 neighbours for
                    // ring 1, so no cell is visited twice.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    // Clips the square to a circle: with radius 10, ring cell (10,10) is skipped
                    // because 200 > 100.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    int x = chunkX + dx;
                    int z = chunkZ + dz;
                    long packed = ChunkPos.asLong(x, z);
                    if (!state.sentChunks.contains(packed)) {
                        // add returns true only the first time, so each chunk gets one ticket from
                        // here until pruning or reset removes it.
                        if (state.pendingChunks.add(packed)) {
                            // Once the ticket budget is spent the chunk is taken back out of
                            // pending so a later tick requests it again; this also skips the send
                            // attempt for it.
                            if (ticketsAdded >= MAX_TICKETS_PER_TICK) {
                                state.pendingChunks.remove(packed);
                                continue;
                            }
                            ChunkPos pos = new ChunkPos(x, z);
                            level.getChunkSource().addRegionTicket(STREAM_TICKET, pos, 0, pos);
                            ticketsAdded++;
                        }
                        if (chunksSent < MAX_CHUNKS_PER_TICK) {
                            LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                            if (chunk != null) {
                                player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                                state.sentChunks.add(packed);
                                chunksSent++;
                            }
                        }
                    }
                    // Stops early only when both budgets are exhausted; a spent send budget alone
                    // still lets tickets be added.
                    if (chunksSent >= MAX_CHUNKS_PER_TICK && ticketsAdded >= MAX_TICKETS_PER_TICK) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Re-adds tickets for every pending chunk, including ones already sent, so requested chunks
     * stay held beyond the 400-tick lifespan.
     */
    private static void reapplyPendingTickets(ServerLevel level, PlayerStreamState state) {
        for (long packed : state.pendingChunks) {
            ChunkPos pos = new ChunkPos(packed);
            level.getChunkSource().addRegionTicket(STREAM_TICKET, pos, 0, pos);
        }
    }

    /**
     * Block range is the smaller of the type's tracking range and (server view distance - 1)
     * chunks, clamped to 64..512. Tracking range 10 with server distance 12 gives min(160, 176) =
     * 160; server distance 4 gives 48, raised to 64.
     */
    private static double getTrackRange(ServerLevel level, Entity entity) {
        double trackRange = entity.getType().clientTrackingRange() * 16;
        double viewRange = Math.max(1, getServerViewDistance(level) - 1) * 16;
        return Math.max(64.0, Math.min(512.0, Math.min(trackRange, viewRange)));
    }

    private static boolean isWithinTrackRange(ServerLevel level, ServerPlayer player, Entity entity) {
        double range = getTrackRange(level, entity);
        return player.distanceToSqr(entity) < range * range;
    }

    /**
     * With range 64, an untracked entity 80 blocks away is still not beyond 88, so it stays with
     * vanilla; at 90 it is taken over, and it is handed back only once closer than 64.
     */
    private static boolean isBeyondTrackRange(ServerLevel level, ServerPlayer player, Entity entity) {
        double range = getTrackRange(level, entity) + HIDE_MARGIN;
        return player.distanceToSqr(entity) >= range * range;
    }

    /**
     * Spawns, moves and despawns living entities near the plane on the owner's client for those
     * the vanilla tracker would not show. trackedEntities and deadEntities record what was already
     * sent.
     */
    private static void syncEntities(ServerLevel level, ServerPlayer player, FlightEntity plane, PlayerStreamState state) {
        AABB area = plane.getBoundingBox().inflate(SEARCH_RADIUS);
        Set<Integer> inView = new HashSet<>();
        // The plane itself is excluded from the query.
        for (var entity : level.getEntities(plane, area)) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (entity == player) continue;
            if (entity.isRemoved()) continue;
            // Entities close to the player are left to the vanilla tracker
            if (state.trackedEntities.contains(entity.getId())
                    ? isWithinTrackRange(level, player, entity)
                    : !isBeyondTrackRange(level, player, entity)) {
                // The entity is handed to vanilla tracking without a remove packet, so the client
                // keeps showing it.
                state.trackedEntities.remove(entity.getId());
                state.deadEntities.remove(entity.getId());
                continue;
            }

            inView.add(entity.getId());

            // The death event is sent once per entity; deadEntities stops repeats on later syncs.
            if (living.isDeadOrDying() && state.deadEntities.add(entity.getId())) {
                player.connection.send(new ClientboundEntityEventPacket(entity, (byte) 3));
            }

            boolean newlyTracked = state.trackedEntities.add(entity.getId());
            if (newlyTracked) {
                // The ServerEntity is built with a no-op broadcast only to build the spawn packet
                // for this one connection.
                ServerEntity serverEntity = new ServerEntity(level, entity, entity.getType().updateInterval(), entity.getType().trackDeltas(), packet -> {});
                player.connection.send(entity.getAddEntityPacket(serverEntity));
                // Non-default synced data follows the spawn packet so the client sees the entity's
                // current state, not defaults.
                var dataItems = entity.getEntityData().getNonDefaultValues();
                if (dataItems != null && !dataItems.isEmpty()) {
                    player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), dataItems));
                }
            } else {
                // Already-tracked entities get a fresh position on every sync, i.e. every other
                // tick.
                player.connection.send(new ClientboundTeleportEntityPacket(entity));
            }
        }

        List<Integer> stillInRange = new ArrayList<>();
        List<Integer> toRemove = new ArrayList<>();
        // Tracked entities not found in this pass are either gone or out of reach of the search
        // box.
        for (int id : state.trackedEntities) {
            if (inView.contains(id)) {
                continue;
            }
            Entity tracked = level.getEntity(id);
            if (tracked == null || !isWithinTrackRange(level, player, tracked)) {
                toRemove.add(id);
            } else {
                stillInRange.add(id);
            }
        }

        // Those now within vanilla range are forgotten without a packet, leaving the client copy
        // to the vanilla tracker.
        if (!stillInRange.isEmpty()) {
            state.trackedEntities.removeAll(stillInRange);
            state.deadEntities.removeAll(stillInRange);
        }

        // Those gone or out of range are forgotten and despawned on the client in one packet.
        if (!toRemove.isEmpty()) {
            state.trackedEntities.removeAll(toRemove);
            state.deadEntities.removeAll(toRemove);
            int[] removeArray = new int[toRemove.size()];
            for (int i = 0; i < removeArray.length; i++) {
                removeArray[i] = toRemove.get(i);
            }
            player.connection.send(new ClientboundRemoveEntitiesPacket(removeArray));
        }
    }

    /**
     * Drops stream tickets for pending chunks outside a circle three chunks wider than the
     * effective radius. With effective 10, radius 13: offset (10, 9) gives 181 > 169 and is
     * pruned.
     */
    private static void pruneFarTickets(ServerLevel level, ServerPlayer player, PlayerStreamState state, int planeChunkX, int planeChunkZ) {
        int radius = getEffectiveViewDistance(level, player) + 3;
        List<Long> toRemove = new ArrayList<>();
        for (long packed : state.pendingChunks) {
            ChunkPos pos = new ChunkPos(packed);
            int dx = pos.x - planeChunkX;
            int dz = pos.z - planeChunkZ;
            if (dx * dx + dz * dz > radius * radius) {
                toRemove.add(packed);
            }
        }
        for (long packed : toRemove) {
            ChunkPos pos = new ChunkPos(packed);
            level.getChunkSource().removeRegionTicket(STREAM_TICKET, pos, 0, pos);
            state.pendingChunks.remove(packed);
            // Forgetting the chunk as sent too means it is requested and sent again if the plane
            // comes back.
            state.sentChunks.remove(packed);
        }
    }

    /**
     * Returns the client to a normal player-centred view. It releases every stream ticket,
     * despawns streamed entities outside vanilla range, restores the server radius and centre, and
     * resends loaded chunks around the player.
     */
    private static void resetStream(ServerPlayer player, PlayerStreamState state) {
        ServerLevel level = player.serverLevel();
        for (long packed : state.pendingChunks) {
            ChunkPos pos = new ChunkPos(packed);
            level.getChunkSource().removeRegionTicket(STREAM_TICKET, pos, 0, pos);
        }
        state.pendingChunks.clear();
        state.sentChunks.clear();

        // Entities within vanilla range are kept on the client, because the vanilla tracker shows
        // them.
        if (!state.trackedEntities.isEmpty()) {
            List<Integer> toRemove = new ArrayList<>();
            for (int id : state.trackedEntities) {
                Entity tracked = level.getEntity(id);
                if (tracked == null || !isWithinTrackRange(level, player, tracked)) {
                    toRemove.add(id);
                }
            }
            if (!toRemove.isEmpty()) {
                int[] removeArray = new int[toRemove.size()];
                for (int i = 0; i < removeArray.length; i++) {
                    removeArray[i] = toRemove.get(i);
                }
                player.connection.send(new ClientboundRemoveEntitiesPacket(removeArray));
            }
            state.trackedEntities.clear();
        }

        int serverViewDistance = getServerViewDistance(level);
        int cx = (int) Math.floor(player.getX()) >> 4;
        int cz = (int) Math.floor(player.getZ()) >> 4;
        player.connection.send(new ClientboundSetChunkCacheRadiusPacket(serverViewDistance));
        player.connection.send(new ClientboundSetChunkCacheCenterPacket(cx, cz));
        // Covers a square of side 2d+1 around the player; with d = 10 that is 441 lookups, and
        // only loaded chunks are sent.
        for (int dz = -serverViewDistance; dz <= serverViewDistance; dz++) {
            for (int dx = -serverViewDistance; dx <= serverViewDistance; dx++) {
                int x = cx + dx;
                int z = cz + dz;
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk != null) {
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                }
            }
        }
    }

    /**
     * Pushes fresh copies of chunks in a block area to every streaming player in this level. With
     * radiusBlocks 20, ceil(1.25) + 1 = 3 gives a 7x7 chunk square around the centre chunk.
     */
    public static void resendChunks(ServerLevel level, double centerX, double centerZ, double radiusBlocks) {
        if (streamStates.isEmpty()) {
            return;
        }
        int radius = Math.max(1, (int) Math.ceil(radiusBlocks / 16.0) + 1);
        int centerChunkX = (int) Math.floor(centerX) >> 4;
        int centerChunkZ = (int) Math.floor(centerZ) >> 4;
        for (var entry : streamStates.entrySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.level() != level) {
                continue;
            }
            PlayerStreamState state = entry.getValue();
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    long packed = ChunkPos.asLong(centerChunkX + dx, centerChunkZ + dz);
                    // Only chunks this streamer already sent are refreshed; others will arrive
                    // through queueChunks anyway.
                    if (!state.sentChunks.contains(packed)) {
                        continue;
                    }
                    LevelChunk chunk = level.getChunkSource().getChunkNow(centerChunkX + dx, centerChunkZ + dz);
                    if (chunk != null) {
                        player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                    }
                }
            }
        }
    }

    /**
     * Discards the owner's stream state and plane position without sending any packets.
     */
    public static void removePlayer(UUID ownerId) {
        streamStates.remove(ownerId);
        planePositions.remove(ownerId);
    }

    static final class PlayerStreamState {
        /**
         * Insertion-ordered so trimSentChunks forgets the oldest sends first.
         */
        final Set<Long> sentChunks = new LinkedHashSet<>();
        /**
         * Every chunk currently holding a STREAM_TICKET from this state, sent or not; only
         * pruneFarTickets and resetStream remove entries.
         */
        final Set<Long> pendingChunks = new HashSet<>();
        /**
         * Entity ids this streamer spawned on the owner's client.
         */
        final Set<Integer> trackedEntities = new HashSet<>();
        /**
         * Ids that already received the death event.
         */
        final Set<Integer> deadEntities = new HashSet<>();
        int tickCount;
        /**
         * Sentinel that matches no real chunk position until a centre is recorded.
         */
        long lastCenter = Long.MIN_VALUE;
        /**
         * -1 makes the first updateViewCenter call force a radius and centre send.
         */
        int viewDistance = -1;
        int serverViewDistance = -1;
    }
}
