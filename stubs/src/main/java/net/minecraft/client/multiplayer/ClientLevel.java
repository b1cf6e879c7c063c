// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.21.1): the client's copy of the world: the chunks
// and entities the server sent it, ticked locally.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final RegistryAccess registryAccess;

    public ClientLevel(RegistryAccess registryAccess) {
        super(Level.OVERWORLD, true);
        this.registryAccess = registryAccess;
    }

    @Override
    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entities.values()); }

    /** Adds an entity the server sent, replacing one with the same id. */
    public void addEntity(Entity entity) {
        Entity old = entities.remove(entity.getId());
        if (old != null) old.discard();
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        Entity e = entities.get(id);
        if (e != null) e.discard();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Goes straight to the engine; Minecraft passes through the level renderer, which may drop
        // particles by distance or setting.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    /** The chunks this client was sent, inside the cache radius around the cache centre. */
    public static class ClientChunkCache extends ChunkSource {
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private int centerX;
        private int centerZ;
        private int radius = 10;

        @Override
        public LevelChunk getChunkNow(int chunkX, int chunkZ) { return chunks.get(ChunkPos.asLong(chunkX, chunkZ)); }

        @Override
        public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) { return getChunkNow(chunkX, chunkZ); }

        public void replaceWithPacketData(int chunkX, int chunkZ, LevelChunk chunk) {
            if (inRange(chunkX, chunkZ)) chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
        }

        public void updateViewCenter(int x, int z) {
            centerX = x;
            centerZ = z;
            dropOutside();
        }

        public void updateViewRadius(int radius) {
            this.radius = radius;
            dropOutside();
        }

        public List<Long> loadedChunkKeys() { return new ArrayList<>(chunks.keySet()); }

        private boolean inRange(int x, int z) {
            // Keeps chunks within radius + 1 of the centre, where Minecraft keeps max(2, radius) +
            // 3.
            return Math.abs(x - centerX) <= radius + 1 && Math.abs(z - centerZ) <= radius + 1;
        }

        private void dropOutside() {
            List<Long> drop = new ArrayList<>();
            for (long k : chunks.keySet()) if (!inRange(new ChunkPos(k).x, new ChunkPos(k).z)) drop.add(k);
            drop.forEach(chunks::remove);
        }
    }
}
