// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft 1.21.1): loaded chunks and the tickets that ask for them.
// Ticketed chunks load on the next tick (generation takes time); getChunk(x, z, true) loads at once. The stand-in world
// keeps every chunk it generated in memory and saves nothing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Set<Long> toLoad = new LinkedHashSet<>();
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return loaded.get(ChunkPos.asLong(chunkX, chunkZ)); }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = loaded.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
            loaded.put(key, chunk);
            toLoad.remove(key);
        }
        return chunk;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (Ticket t : tickets) {
            if (t.type == type && t.pos.equals(pos) && t.distance == distance && Objects.equals(t.value, value)) {
                t.age = 0;
                return;
            }
        }
        tickets.add(new Ticket(type, pos, distance, value));
        requestAround(pos, distance);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.distance == distance && Objects.equals(t.value, value));
    }

    /** Asks for the chunks within {@code radius} of a position; they load on the next tick. */
    public void requestAround(ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long key = ChunkPos.asLong(pos.x + dx, pos.z + dz);
                if (!loaded.containsKey(key)) toLoad.add(key);
            }
        }
    }

    /** One server tick: timed tickets age and lapse, requested chunks load. */
    public void tick() {
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.type.timeout() > 0 && ++t.age >= t.type.timeout()) it.remove();
        }
        for (long key : new ArrayList<>(toLoad)) {
            ChunkPos pos = new ChunkPos(key);
            getChunk(pos.x, pos.z, true);
        }
        toLoad.clear();
    }

    private static final class Ticket {
        final TicketType<?> type;
        final ChunkPos pos;
        final int distance;
        final Object value;
        long age;

        Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
            this.type = type;
            this.pos = pos;
            this.distance = distance;
            this.value = value;
        }
    }
}
