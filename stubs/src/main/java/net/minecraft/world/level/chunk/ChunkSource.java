// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft 1.21.1): the chunks a level holds.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** The chunk when it is loaded, else null; never loads. */
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);

    /** The chunk; a server loads (generates) it when {@code load} is true, a client answers only what it was sent. */
    public abstract LevelChunk getChunk(int chunkX, int chunkZ, boolean load);
}
