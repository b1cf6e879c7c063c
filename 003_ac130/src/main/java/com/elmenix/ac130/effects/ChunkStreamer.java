package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Streams chunks and entities around elmenix planes to their owners.
 *
 * Chunk sending is paced (MAX_LOADS_PER_TICK) to avoid stalling the server
 * tick on large radii.
 */
public final class ChunkStreamer {

    private static final int MIN_RADIUS = 4;
    private static final int MAX_RADIUS = 32;
    private static final int DEFAULT_RADIUS = 4;
    /** Search range around the plane for entity sync, in blocks. */
    private static final double ENTITY_SEARCH_RANGE = 160.0;
    /** Maximum chunks sent per tick. */
    private static final int MAX_LOADS_PER_TICK = 16;
    /** Entity sync runs every N ticks. */
    private static final int ENTITY_SYNC_INTERVAL = 2;

    /**
     * Per-owner state. Several planes of one owner share it, and the last plane iterated sets
     * lastPositions.
     */
    static final class ViewState {
        final Set<Long> loadedChunks = new HashSet<>();
        final Set<Integer> knownEntities = new HashSet<>();
        /** Entities whose death event has already been sent. */
        final Set<Integer> deadEntities = new HashSet<>();
        int tickCount;
        // Chunk the plane was last in; the cache center is re-sent only
        // when it changes. Starts at a value no chunk produces so the
        // first tick always sends it.
        long lastChunkKey = Long.MIN_VALUE;
        /** Level the chunks were last forced in. */
        ServerLevel level;
    }

    /** Loaded-chunk + entity tracking, keyed by owner UUID. */
    private static final Map<UUID, ViewState> viewers = new HashMap<>();
    /** Last plane position per owner. */
    private static final Map<UUID, Vec3> lastPositions = new HashMap<>();
    /** Player-preferred chunk loading radius. */
    private static final Map<UUID, Integer> preferredRadii = new HashMap<>();

    private ChunkStreamer() {}

    /** Set the player's preferred chunk loading radius. */
    public static void setPreferredRadius(UUID ownerUUID, int radius) {
        // Stored unchecked. computeRadius() clamps it and treats values of 0 or less as unset.
        preferredRadii.put(ownerUUID, radius);
    }

    /** Returns the last known position of a plane (null if never tracked). */
    public static Vec3 getLastPosition(UUID ownerUUID) {
        return lastPositions.get(ownerUUID);
    }

    /** Root tick. Iterates all plane entities grouped by owner. */
    public static void tickViewers(MinecraftServer server) {
        // Owners seen this tick. Any viewer missing from this set is reset below.
        Set<UUID> activeOwners = new HashSet<>();

        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (!(e instanceof ElmenixPlane plane)) continue;
                UUID ownerUUID = plane.getOwnerUUID();
                // The owner is looked up in the plane's level, so a plane whose owner is elsewhere
                // is ignored and its viewer is dropped this tick.
                if (ownerUUID == null || !(level.m_46003_(ownerUUID) instanceof ServerPlayer player)) continue;

                activeOwners.add(ownerUUID);
                lastPositions.put(ownerUUID, plane.m_20182_());

                ViewState vs = viewers.get(ownerUUID);
                if (vs == null) {
                    vs = new ViewState();
                    viewers.put(ownerUUID, vs);
                    // First time we see this plane: widen the client's
                    // chunk cache radius.
                    player.f_8906_.m_9829_(new ClientboundSetChunkCacheRadiusPacket(
                            computeRadius(level, player) + 4));
                }
                // Drives the intervals: chunks unload every 20th tick and entities sync every
                // ENTITY_SYNC_INTERVAL ticks.
                vs.tickCount++;
                vs.level = level;

                // Keep the chunk under the plane forced.
                int planeChunkX = (int) Math.floor(plane.m_20185_()) >> 4;
                int planeChunkZ = (int) Math.floor(plane.m_20189_()) >> 4;
                level.m_8602_(planeChunkX, planeChunkZ, true);

                // Re-send the client's chunk cache center only when the
                // plane enters another chunk.
                int chunkX = (int) Math.floor(plane.m_20185_()) >> 4;
                int chunkZ = (int) Math.floor(plane.m_20189_()) >> 4;
                long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
                if (chunkKey != vs.lastChunkKey) {
                    vs.lastChunkKey = chunkKey;
                    player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(chunkX, chunkZ));
                }
                loadChunks(level, player, plane, vs);

                // Periodically unload chunks that are now far from the plane
                if (vs.tickCount % 20 == 0) {
                    unloadChunks(level, player, plane, vs);
                }

                // Entity sync runs less frequently
                if (vs.tickCount % ENTITY_SYNC_INTERVAL == 0) {
                    syncEntities(level, player, plane, vs);
                }
            }
        }

        // Clean up viewers whose planes no longer exist
        var it = viewers.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (activeOwners.contains(entry.getKey())) continue;
            // An owner who is offline is just forgotten, with no packets sent.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) resetPlayer(player, entry.getValue());
            lastPositions.remove(entry.getKey());
            it.remove();
        }
    }

    /**
     * Example: view distance 12, preference 40 → min(40, 12) = 12. With view distance 2 the result
     * is 4, so MIN_RADIUS wins over the view distance.
     */
    private static int computeRadius(ServerLevel level, ServerPlayer player) {
        // Preferred radius, capped by the server view distance and clamped
        // to [MIN_RADIUS, MAX_RADIUS].
        int viewDist = level.m_7654_().m_6846_().m_11312_();
        Integer pref = preferredRadii.get(player.m_20148_());
        int desired = (pref != null && pref > 0) ? pref : viewDist;
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, Math.min(desired, viewDist)));
    }

    /** Forces and sends not-yet-sent chunks around the plane, ring by ring,
     *  at most MAX_LOADS_PER_TICK per call. */
    private static void loadChunks(ServerLevel level, ServerPlayer player,
                                   ElmenixPlane plane, ViewState vs) {
        int planeChunkX = (int) Math.floor(plane.m_20185_()) >> 4;
        int planeChunkZ = (int) Math.floor(plane.m_20189_()) >> 4;
        int maxRadius = computeRadius(level, player);
        int loaded = 0;

        // Rings grow outward, so nearer chunks go first. The budget spans all three loops, and a
        // ring cut short resumes next call because chunks already sent are skipped.
        for (int ring = 0; ring <= maxRadius && loaded < MAX_LOADS_PER_TICK; ring++) {
            for (int dz = -ring; dz <= ring && loaded < MAX_LOADS_PER_TICK; dz++) {
                for (int dx = -ring; dx <= ring && loaded < MAX_LOADS_PER_TICK; dx++) {
                    // Keeps only the ring's border. Ring 2 visits 5 × 5 − 3 × 3 = 16 cells.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    // Circular check: skip chunks beyond the radius
                    if (dx * dx + dz * dz > maxRadius * maxRadius) continue;
                    int cx = planeChunkX + dx;
                    int cz = planeChunkZ + dz;
                    long chunkKey = ChunkPos.m_45589_(cx, cz);
                    if (vs.loadedChunks.contains(chunkKey)) continue;

                    level.m_8602_(cx, cz, true);

                    // Only send chunks that are already loaded
                    LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                    // A chunk that is not ready yet is forced but neither sent nor recorded, so it
                    // is retried next call without using the budget.
                    if (chunk == null) continue;

                    // Send chunk data to client for rendering
                    player.f_8906_.m_9829_(
                            new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
                    vs.loadedChunks.add(chunkKey);
                    loaded++;
                }
            }
        }
    }

    /**
     * Sends living entities around the plane to the player, and removes
     * those that left the range.
     */
    private static void syncEntities(ServerLevel level, ServerPlayer player,
                                     ElmenixPlane plane, ViewState vs) {
        // The plane's bounding box grown by 160 blocks on every side.
        AABB zone = plane.m_20191_().m_82400_(ENTITY_SEARCH_RANGE);
        Set<Integer> nearby = new HashSet<>();

        for (Entity e : level.m_45933_(plane, zone)) {
            if (!(e instanceof LivingEntity)) continue;
            if (e == player || (!e.m_6084_() && !((LivingEntity) e).m_21224_())) continue;

            // Skip entities within 64 blocks of the player.
            if (player.m_20280_(e) < 4096.0) continue;

            // Only entities that pass the filters count as present. The rest are removed below.
            nearby.add(e.m_19879_());

            // Send the death event once per dying entity.
            if (e instanceof LivingEntity ee) {
                // add() is false for an id already recorded, so the event goes out once per
                // entity.
                if (ee.m_21224_() && vs.deadEntities.add(e.m_19879_()))
                    player.f_8906_.m_9829_(new ClientboundEntityEventPacket(e, (byte) 3));
            }

            // The first sighting sends the add and data packets. After that only position updates
            // are sent.
            if (vs.knownEntities.add(e.m_19879_())) {
                // New to the client: players need their own add packet.
                if (e instanceof Player p)
                    player.f_8906_.m_9829_(new ClientboundAddPlayerPacket(p));
                else
                    player.f_8906_.m_9829_(new ClientboundAddEntityPacket(e));
                player.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(e.m_19879_(),
                        e.m_20088_().m_252804_()));
            } else {
                // Already known: update its position.
                player.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(e));
            }
        }

        // Remove entities that left range
        List<Integer> removed = new ArrayList<>();
        for (int id : vs.knownEntities) {
            if (!nearby.contains(id)) removed.add(id);
        }
        if (!removed.isEmpty()) {
            vs.knownEntities.removeAll(removed);
            vs.deadEntities.removeAll(removed);
            int[] ids = new int[removed.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = removed.get(i);
            player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(ids));
        }
    }

    /**
     * Unforces and forgets chunks farther than the radius plus 3 chunks
     * from the plane.
     */
    private static void unloadChunks(ServerLevel level, ServerPlayer player,
                                     ElmenixPlane plane, ViewState vs) {
        int planeChunkX = (int) Math.floor(plane.m_20185_()) >> 4;
        int planeChunkZ = (int) Math.floor(plane.m_20189_()) >> 4;
        int radius = computeRadius(level, player);
        // Unloading starts 3 chunks beyond the load radius, e.g. radius 8 unloads beyond 11. This
        // keeps edge chunks from alternating between load and unload.
        int margin = radius + 3;

        List<Long> toRemove = new ArrayList<>();
        for (Long chunkKey : vs.loadedChunks) {
            ChunkPos cp = new ChunkPos(chunkKey);
            int dx = cp.f_45578_ - planeChunkX;
            int dz = cp.f_45579_ - planeChunkZ;
            if (dx * dx + dz * dz > margin * margin) {
                toRemove.add(chunkKey);
            }
        }

        for (Long chunkKey : toRemove) {
            ChunkPos cp = new ChunkPos(chunkKey);
            level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            vs.loadedChunks.remove(chunkKey);
        }
    }

    /** Removes all tracked chunks and entities for a player and re-sends the
     *  chunks around the player. Called when a plane despawns. */
    private static void resetPlayer(ServerPlayer player, ViewState vs) {
        // Chunks are unforced in the level they were forced in.
        ServerLevel level = player.m_284548_();
        ServerLevel forcedLevel = vs.level != null ? vs.level : level;
        for (Long chunkKey : vs.loadedChunks) {
            ChunkPos cp = new ChunkPos(chunkKey);
            forcedLevel.m_8602_(cp.f_45578_, cp.f_45579_, false);
        }
        vs.loadedChunks.clear();

        if (!vs.knownEntities.isEmpty()) {
            int[] ids = new int[vs.knownEntities.size()];
            int i = 0;
            for (int id : vs.knownEntities) ids[i++] = id;
            player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(ids));
            vs.knownEntities.clear();
        }

        // Re-sends the whole (2·vd + 1)² square around the player, e.g. 441 chunks for vd = 10.
        // Chunks not loaded are skipped.
        int vd = level.m_7654_().m_6846_().m_11312_();
        int pcx = (int) Math.floor(player.m_20185_()) >> 4;
        int pcz = (int) Math.floor(player.m_20189_()) >> 4;
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheRadiusPacket(vd));
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(pcx, pcz));
        for (int dz = -vd; dz <= vd; dz++) {
            for (int dx = -vd; dx <= vd; dx++) {
                LevelChunk chunk = level.m_7726_().m_7131_(pcx + dx, pcz + dz);
                if (chunk != null) {
                    player.f_8906_.m_9829_(
                            new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
                }
            }
        }
    }

    /**
     * Re-sends the chunks around a terrain change to every viewer in the
     * same level that already has them.
     */
    public static void refreshChunksAround(ServerLevel level, double x, double z, double radius) {
        if (viewers.isEmpty()) return; // fast path: no viewers tracked

        // Examples: radius 5 → ceil(0.3125) + 1 = 2, a 5 × 5 area. Radius -20 → ceil(-1.25) + 1 =
        // 0, which is raised to 1.
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0) + 1);
        int cx = (int) Math.floor(x) >> 4;
        int cz = (int) Math.floor(z) >> 4;

        for (var entry : viewers.entrySet()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            // Viewers in another level never receive this level's chunks.
            if (player.m_9236_() != level) continue;
            ViewState vs = entry.getValue();
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                    long chunkKey = ChunkPos.m_45589_(cx + dx, cz + dz);
                    // Only re-send to clients that actually have the chunk loaded
                    if (!vs.loadedChunks.contains(chunkKey)) continue;
                    LevelChunk chunk = level.m_7726_().m_7131_(cx + dx, cz + dz);
                    if (chunk != null) {
                        player.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(
                                chunk, level.m_5518_(), null, null));
                    }
                }
            }
        }
    }

    /** Remove a player's viewer state. */
    public static void removePlayer(UUID uuid) {
        // Only the view state is dropped. The lastPositions and preferredRadii entries stay.
        ViewState vs = viewers.remove(uuid);
        if (vs != null && vs.level != null) {
            for (Long chunkKey : vs.loadedChunks) {
                ChunkPos cp = new ChunkPos(chunkKey);
                vs.level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            }
        }
    }
}
