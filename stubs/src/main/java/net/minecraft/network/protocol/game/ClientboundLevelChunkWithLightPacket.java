// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (Minecraft 1.21.1): a whole chunk for a client (carries the chunk itself).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final LevelChunk chunk;

    /**
     * Ignores the light arguments and keeps a reference to the chunk; the game copies the chunk
     * and light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, @Nullable BitSet skyLight, @Nullable BitSet blockLight) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.chunk = chunk;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Host: the chunk sent. */
    public LevelChunk getChunk() {
        return chunk;
    }

    @Override
    public String toString() {
        return "ClientboundLevelChunkWithLightPacket[x=" + x + ", z=" + z + "]";
    }
}
