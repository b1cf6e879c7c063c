// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (Minecraft 1.21.1): writes a chunk as the game's chunk NBT (status, sections' block_states, heightmaps).
package net.minecraft.world.level.chunk.storage;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkSerializer {
    private ChunkSerializer() {}

    /**
     * Writes only the status, block sections and heightmaps; Minecraft's writer also stores
     * DataVersion, chunk coordinates, biomes, light, block entities and ticks.
     */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int s = 0; s < all.length; s++) {
            Map<BlockState, Integer> index = new IdentityHashMap<>();
            ListTag palette = new ListTag();
            int[] ids = new int[4096];
            for (int i = 0; i < 4096; i++) {
                BlockState state = all[s].getBlockState(i & 15, i >> 8, i >> 4 & 15);
                ids[i] = index.computeIfAbsent(state, k -> {
                    CompoundTag entry = new CompoundTag();
                    // Palette entries carry only Name here; Minecraft adds Properties for states
                    // that have any.
                    entry.putString("Name", BuiltInRegistries.BLOCK.getKey(k.getBlock()).toString());
                    palette.add(entry);
                    return palette.size() - 1;
                });
            }
            CompoundTag blockStates = new CompoundTag();
            blockStates.put("palette", palette);
            if (palette.size() > 1) blockStates.putLongArray("data", pack(ids, Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1))));
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) ((chunk.getMinBuildHeight() >> 4) + s));
            section.put("block_states", blockStates);
            sections.add(section);
        }
        tag.put("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (Heightmap.Types type : Heightmap.Types.values()) {
            chunk.getHeight(type, 0, 0);
            heightmaps.putLongArray(type.getSerializationKey(), chunk.getOrCreateHeightmapUnprimed(type).getRawData());
        }
        tag.put("Heightmaps", heightmaps);
        return tag;
    }

    private static long[] pack(int[] values, int bits) {
        int perLong = 64 / bits;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) out[i / perLong] |= (long) values[i] << (i % perLong * bits);
        return out;
    }
}
