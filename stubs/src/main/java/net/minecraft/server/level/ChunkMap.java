// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft 1.21.1): chunk storage reads, chunk sending and entity tracking.
// The stand-in never saves a chunk, so a read finds nothing, as the real one does for a chunk never generated.
// Tracking: each player is sent the loaded chunks within the view distance, and the entities within an entity type's
// tracking range (capped by the view distance, measured flat) are added, moved every update interval, kept in sync and removed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    private static final int CHUNKS_PER_TICK = 64;
    private final ServerLevel level;
    private final Map<UUID, Viewer> viewers = new HashMap<>();
    private final Map<Integer, Vec3> lastSent = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    void removePlayer(ServerPlayer player) {
        viewers.remove(player.getUUID());
    }

    void tick() {
        int view = level.getServer().getPlayerList().getViewDistance();
        Map<Integer, List<SynchedEntityData.DataValue<?>>> dirty = new HashMap<>();
        for (Entity e : level.getAllEntities()) {
            if (e.getEntityData().isDirty()) dirty.put(e.getId(), e.getEntityData().packDirty());
        }
        for (ServerPlayer player : level.players()) {
            Viewer v = viewers.computeIfAbsent(player.getUUID(), id -> new Viewer());
            sendChunks(player, v, view);
            trackEntities(player, v, view, dirty);
        }
        for (Entity e : level.getAllEntities()) lastSentIfDue(e);
    }

    private void sendChunks(ServerPlayer player, Viewer v, int view) {
        int cx = player.blockPosition().getX() >> 4;
        int cz = player.blockPosition().getZ() >> 4;
        long center = ChunkPos.asLong(cx, cz);
        if (center != v.center || view != v.radius) {
            v.center = center;
            v.radius = view;
            player.connection.send(new ClientboundSetChunkCacheRadiusPacket(view));
            player.connection.send(new ClientboundSetChunkCacheCenterPacket(cx, cz));
            level.getChunkSource().requestAround(new ChunkPos(cx, cz), view);
            // Chunks that leave the view are only dropped from this set, so they are sent again
            // when the player comes back, whereas the real map also sends the client a packet
            // telling it to forget each one.
            v.sentChunks.removeIf(k -> Math.abs(new ChunkPos(k).x - cx) > view || Math.abs(new ChunkPos(k).z - cz) > view);
        }
        // A fixed budget of 64 chunks per player per tick, nearest rings first, whereas the real
        // sender paces its batches by what the client acknowledges.
        int budget = CHUNKS_PER_TICK;
        for (int r = 0; r <= view && budget > 0; r++) {
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    long key = ChunkPos.asLong(cx + dx, cz + dz);
                    if (v.sentChunks.contains(key)) continue;
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                    if (chunk == null) continue;
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                    v.sentChunks.add(key);
                    budget--;
                }
            }
        }
    }

    private void trackEntities(ServerPlayer player, Viewer v, int view, Map<Integer, List<SynchedEntityData.DataValue<?>>> dirty) {
        Set<Integer> present = new HashSet<>();
        List<Integer> gone = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e == player) continue;
            present.add(e.getId());
            double range = Math.min(e.getType().clientTrackingRange() * 16, view * 16);
            double dx = e.getX() - player.getX();
            double dz = e.getZ() - player.getZ();
            // Only the flat distance counts here, whereas the real tracker also needs the entity's
            // chunk to have been sent to the player and the entity's own broadcast check to pass.
            boolean inRange = dx * dx + dz * dz <= range * range;
            if (inRange && v.seen.add(e.getId())) {
                lastSent.putIfAbsent(e.getId(), e.position());
                // Pairing sends only the add packet and the data packet below, whereas the real
                // pairing also sends attributes, equipment and passengers.
                player.connection.send(e.getAddEntityPacket(new ServerEntity(level, e, e.getType().updateInterval(),
                        e.getType().trackDeltas(), packet -> {})));
                var values = e.getEntityData().getNonDefaultValues();
                if (values != null && !values.isEmpty()) player.connection.send(new ClientboundSetEntityDataPacket(e.getId(), values));
            } else if (inRange) {
                // Movement always goes out as a teleport packet, whereas the real tracker mostly
                // sends relative moves, with rotation and velocity updates besides.
                if (moved(e)) player.connection.send(new ClientboundTeleportEntityPacket(e));
                var values = dirty.get(e.getId());
                if (values != null && !values.isEmpty()) player.connection.send(new ClientboundSetEntityDataPacket(e.getId(), values));
            } else if (v.seen.remove(e.getId())) {
                gone.add(e.getId());
            }
        }
        for (int id : new ArrayList<>(v.seen)) {
            if (!present.contains(id)) {
                v.seen.remove(id);
                gone.add(id);
            }
        }
        if (!gone.isEmpty()) player.connection.send(new ClientboundRemoveEntitiesPacket(gone.stream().mapToInt(i -> i).toArray()));
    }

    private boolean moved(Entity e) {
        if (level.getGameTime() % Math.max(1, e.getType().updateInterval()) != 0) return false;
        Vec3 last = lastSent.get(e.getId());
        return last == null || last.distanceToSqr(e.position()) > 1.0E-7;
    }

    private void lastSentIfDue(Entity e) {
        if (level.getGameTime() % Math.max(1, e.getType().updateInterval()) == 0) lastSent.put(e.getId(), e.position());
    }

    /** The players an entity is shown to. */
    List<ServerPlayer> viewersOf(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            Viewer v = viewers.get(p.getUUID());
            if (v != null && v.seen.contains(entity.getId())) out.add(p);
        }
        return out;
    }

    private static final class Viewer {
        final Set<Long> sentChunks = new HashSet<>();
        final Set<Integer> seen = new HashSet<>();
        long center = Long.MIN_VALUE;
        int radius = -1;
    }
}
