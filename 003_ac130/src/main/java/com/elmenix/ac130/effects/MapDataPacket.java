/*
 * Builds 128×128 overhead colour maps on the server and sends them to the client that asked. A
 * MapRequestPacket queues a tile in MapSampler, and MapSampler.tick serves the queue head within a
 * time budget. Each chunk's 8×8 colours come from a static cache, from an already loaded chunk, or
 * from an asynchronous read of the saved chunk NBT. The finished MapDataPacket goes back to that
 * player, whose client stores it through TileCache.storeTile. The chunk cache, the in-flight set
 * and the block-colour cache are static and shared by all players.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C 地图材质数据；C→S 地图请求。
 * <p>
 * 服务端读取内存中已加载区块的方块数据，并异步读取世界存档中的区块；
 * 颜色使用地表方块自己的 MapColor。
 */
public class MapDataPacket {

    /**
     * A tile spans 16×16 chunks, so it has 256 chunk slots. Each chunk yields 8×8 colours by
     * reading every SAMPLE_STEP-th block, which gives 16 × 8 = 128 colours per side.
     */
    public static final int SAMPLES_PER_TILE = 256;
    public static final int SAMPLE_STEP = 2;
    public static final int MAP_WIDTH = 128;
    /**
     * Both colours are opaque ARGB. DEFAULT_COLOR fills ground that could not be read, and
     * ERROR_COLOR fills a chunk whose sampling or parsing threw.
     */
    public static final int DEFAULT_COLOR = 0xFF141A22;
    public static final int ERROR_COLOR = 0xFF244C24;
    static final int SUB_TILE_SIZE = 8;
    static final int TILE_SIZE = 16;

    private final int centerX;
    private final int centerZ;

    /**
     * Row-major with Z as the row: the index is z * MAP_WIDTH + x.
     */
    private final int[] colors;

    public MapDataPacket(int centerX, int centerZ, int[] colors) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.colors = colors;
    }

    public int getCenterX() {
        return this.centerX;
    }

    public int getCenterZ() {
        return this.centerZ;
    }

    public int[] getColors() {
        return this.colors;
    }

    public static void encode(MapDataPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.centerX);
        buf.writeInt(msg.centerZ);
        // No length is written, so colors must hold exactly MAP_WIDTH * MAP_WIDTH entries to match
        // decode; the payload is 8 + 65,536 bytes.
        for (int v : msg.colors) {
            buf.writeInt(v);
        }
    }

    public static MapDataPacket decode(FriendlyByteBuf buf) {
        int cx = buf.readInt();
        int cz = buf.readInt();
        int[] colors = new int[MAP_WIDTH * MAP_WIDTH];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = buf.readInt();
        }
        return new MapDataPacket(cx, cz, colors);
    }

    public static void handle(MapDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    TileCache.storeTile(msg.centerX, msg.centerZ, msg.colors));
        });
        context.setPacketHandled(true);
    }

    public static class MapRequestPacket {
        private final int x, z;

        public MapRequestPacket(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public static void encode(MapRequestPacket msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.x);
            buf.writeInt(msg.z);
        }

        public static MapRequestPacket decode(FriendlyByteBuf buf) {
            return new MapRequestPacket(buf.readInt(), buf.readInt());
        }

        /**
         * Nothing is sent back here; the reply comes later, when MapSampler.tick finishes the
         * queued tile.
         */
        public static void handle(MapRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    MapSampler.requestTile(player, msg.x, msg.z);
                }
            });
            context.setPacketHandled(true);
        }
    }

    static void logInfo(String message) {
        AC130Mod.LOGGER.info("[AC130] {}", message);
    }

    /**
     * 服务端地图采样：排队处理玩家的地图请求，每次调用在时间预算内尽量补齐区块颜色。
     */
    public static final class MapSampler {

        /**
         * Each tick call gets 6 ms of work. Limits: 8 queued tiles per player and 64 chunk reads
         * in flight. Tiles older than 15 s are sent with their gaps filled, and the chunk cache is
         * dropped once it passes 60,000 entries.
         */
        private static final long TIME_BUDGET_NANOS = 6_000_000L;
        private static final int MAX_REQUESTS_PER_PLAYER = 8;
        private static final int MAX_PENDING_CHUNKS = 64;
        private static final long STALE_MILLIS = 15_000L;
        private static final int MAX_CACHE_SIZE = 60_000;

        /**
         * First-in first-out list where only the head is worked on, so one slow tile holds back
         * every later request from any player.
         */
        private static final List<PendingTile> pendingTiles = new ArrayList<>();
        /**
         * Keyed by ChunkPos.asLong; each value is one chunk's 8×8 colours in row-major order.
         */
        private static final Map<Long, int[]> chunkCache = new ConcurrentHashMap<>();
        private static final Set<Long> loadingChunks = ConcurrentHashMap.newKeySet();
        private static final Map<String, Integer> blockColors = new ConcurrentHashMap<>();
        /**
         * The dimension whose chunks chunkCache currently holds; async results for any other
         * dimension are dropped.
         */
        private static String lastDimension = "";
        private static int errorCount;

        private MapSampler() {
        }

        /**
         * Players are compared by identity. A repeat request for the same corner is ignored, and a
         * ninth open request from one player is dropped silently.
         */
        public static void requestTile(ServerPlayer player, int centerX, int centerZ) {
            for (PendingTile pending : pendingTiles) {
                if (pending.player == player && pending.x == centerX && pending.z == centerZ) return;
            }
            long playerRequests = pendingTiles.stream()
                    .filter(pending -> pending.player == player)
                    .count();
            if (playerRequests >= MAX_REQUESTS_PER_PLAYER) return;
            pendingTiles.add(new PendingTile(player, centerX, centerZ));
        }

        /**
         * Works on the queue head until the time runs out. A head whose player left or died is
         * removed. A complete or stale head is sent and removed. A head still waiting on chunks
         * ends the loop until the next call.
         */
        public static void tick() {
            if (pendingTiles.isEmpty()) return;
            long deadline = System.nanoTime() + TIME_BUDGET_NANOS;
            while (!pendingTiles.isEmpty() && System.nanoTime() < deadline) {
                PendingTile pending = pendingTiles.get(0);
                if (pending.player.hasDisconnected() || !pending.player.isAlive()) {
                    pendingTiles.remove(0);
                    continue;
                }
                ServerLevel level = pending.player.serverLevel();
                checkDimension(level);
                int missing = fillFromChunks(pending, level);
                // Age is counted from when the request was queued, so after 15 s the tile is sent
                // with its missing chunks set to DEFAULT_COLOR.
                boolean stale = System.currentTimeMillis() - pending.createdAt > STALE_MILLIS;
                if (missing == 0 || stale) {
                    if (stale) fillMissingTiles(pending);
                    sendTile(pending);
                    pendingTiles.remove(0);
                } else {
                    break;
                }
            }
        }

        /**
         * Clearing loadingChunks lets chunks still being read be requested again in the new
         * dimension. Their late results are dropped by the dimension check in loadChunkAsync.
         */
        private static void checkDimension(ServerLevel level) {
            String dimension = level.dimension().location().toString();
            if (!dimension.equals(lastDimension)) {
                lastDimension = dimension;
                chunkCache.clear();
                loadingChunks.clear();
            }
            if (chunkCache.size() > MAX_CACHE_SIZE) chunkCache.clear();
        }

        /**
         * Walks the 16×16 chunk grid starting at the chunk that contains (pending.x, pending.z);
         * for example, pending.x = 100 gives first chunk 6. It copies each available chunk into
         * the tile and returns how many are still missing. The filled flags make repeat calls skip
         * chunks already done.
         */
        private static int fillFromChunks(PendingTile pending, ServerLevel level) {
            ServerChunkCache chunks = level.getChunkSource();
            int firstChunkX = pending.x >> 4;
            int firstChunkZ = pending.z >> 4;
            int missing = 0;
            for (int i = 0; i < SAMPLES_PER_TILE; i++) {
                if (pending.filled[i]) continue;
                int dx = i % TILE_SIZE;
                int dz = i / TILE_SIZE;
                int chunkX = firstChunkX + dx;
                int chunkZ = firstChunkZ + dz;
                long key = ChunkPos.asLong(chunkX, chunkZ);
                int[] cached = chunkCache.get(key);
                if (cached == null) {
                    LevelChunk loaded = chunks.getChunkNow(chunkX, chunkZ);
                    // A loaded chunk that reports isEmpty() is not sampled and goes down the
                    // disk-read path instead.
                    if (loaded != null && !loaded.isEmpty()) {
                        cached = sampleChunk(level, loaded);
                        chunkCache.put(key, cached);
                    }
                }
                if (cached != null) {
                    copyTile(pending, dx, dz, cached);
                    pending.filled[i] = true;
                } else {
                    // The size check comes first, so once 64 reads are in flight, further chunks
                    // are only counted as missing and tried again on a later tick. add() also
                    // skips a chunk already being read.
                    if (loadingChunks.size() < MAX_PENDING_CHUNKS && loadingChunks.add(key)) {
                        loadChunkAsync(level, chunkX, chunkZ, key);
                    }
                    missing++;
                }
            }
            return missing;
        }

        /**
         * Copies an 8×8 block into the 128-wide tile row by row. For example, tileX 3, tileZ 2,
         * row sz 1 starts at (2*8+1)*128 + 3*8 = 2200.
         */
        private static void copyTile(PendingTile pending, int tileX, int tileZ, int[] source) {
            for (int sz = 0; sz < SUB_TILE_SIZE; sz++) {
                int sourceOffset = sz * SUB_TILE_SIZE;
                int targetOffset = (tileZ * SUB_TILE_SIZE + sz) * MAP_WIDTH
                        + tileX * SUB_TILE_SIZE;
                System.arraycopy(source, sourceOffset, pending.colors, targetOffset, SUB_TILE_SIZE);
            }
        }

        /**
         * Called only for stale tiles; it gives each unfilled chunk slot an 8×8 block of
         * DEFAULT_COLOR.
         */
        private static void fillMissingTiles(PendingTile pending) {
            for (int i = 0; i < SAMPLES_PER_TILE; i++) {
                if (pending.filled[i]) continue;
                int[] fallback = new int[SUB_TILE_SIZE * SUB_TILE_SIZE];
                java.util.Arrays.fill(fallback, DEFAULT_COLOR);
                copyTile(pending, i % TILE_SIZE, i / TILE_SIZE, fallback);
                pending.filled[i] = true;
            }
        }

        private static void sendTile(PendingTile pending) {
            // If register() has not run, the tile is dropped without sending; the caller removes
            // it from the queue either way.
            if (NetworkHandler.channel == null) return;
            try {
                NetworkHandler.channel.send(PacketDistributor.PLAYER.with(() -> pending.player),
                        new MapDataPacket(pending.x, pending.z, pending.colors));
            } catch (Throwable error) {
                logError("\u53d1\u9001\u5730\u56fe\u6570\u636e\u5931\u8d25", error);
            }
        }

        /**
         * The WORLD_SURFACE height is the first position above the top block, so an air result is
         * read again one block lower, bounded by the build floor. Samples sit at even local X and
         * Z (0, 2, … 14).
         */
        private static int[] sampleChunk(ServerLevel level, LevelChunk chunk) {
            int[] colors = new int[SUB_TILE_SIZE * SUB_TILE_SIZE];
            try {
                int minX = chunk.getPos().getMinBlockX();
                int minZ = chunk.getPos().getMinBlockZ();
                int minY = level.getMinBuildHeight();
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (int sz = 0; sz < SUB_TILE_SIZE; sz++) {
                    for (int sx = 0; sx < SUB_TILE_SIZE; sx++) {
                        int localX = sx * SAMPLE_STEP;
                        int localZ = sz * SAMPLE_STEP;
                        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                        pos.set(minX + localX, y, minZ + localZ);
                        BlockState top = chunk.getBlockState(pos);
                        if (top.isAir() && y - 1 >= minY) {
                            pos.setY(y - 1);
                            top = chunk.getBlockState(pos);
                        }
                        colors[sz * SUB_TILE_SIZE + sx] = toArgb(top.getMapColor(level, pos));
                    }
                }
            } catch (Throwable error) {
                logError("\u8bfb\u5185\u5b58\u533a\u5757\u5931\u8d25", error);
                // Any failure marks the whole chunk with ERROR_COLOR, and the caller still caches
                // the array.
                Arrays.fill(colors, ERROR_COLOR);
            }
            return colors;
        }

        /**
         * minY and the dimension name are captured before the read. The callback only builds the
         * colour array and hands the cache update to the server thread through execute.
         */
        private static void loadChunkAsync(ServerLevel level, int chunkX, int chunkZ, long key) {
            int minY = level.getMinBuildHeight();
            String dimension = level.dimension().location().toString();
            try {
                level.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ))
                        .whenComplete((tagOrNull, error) -> {
                            int[] colors = new int[SUB_TILE_SIZE * SUB_TILE_SIZE];
                            Arrays.fill(colors, DEFAULT_COLOR);
                            try {
                                // An absent chunk, a failed read or an unparsable tag leaves the
                                // array at DEFAULT_COLOR.
                                if (error == null && tagOrNull != null && tagOrNull.isPresent()) {
                                    int[] parsed = parseChunkTag(tagOrNull.get(), minY);
                                    if (parsed != null) colors = parsed;
                                }
                            } catch (Throwable parseError) {
                                logError("\u89e3\u6790\u533a\u5757 NBT \u5931\u8d25", parseError);
                                Arrays.fill(colors, ERROR_COLOR);
                            }
                            final int[] result = colors;
                            level.getServer().execute(() -> {
                                // loadingChunks was already cleared by checkDimension when the
                                // dimension changed, so a discarded result needs no cleanup.
                                if (!dimension.equals(lastDimension)) return;
                                chunkCache.put(key, result);
                                loadingChunks.remove(key);
                            });
                        });
            } catch (Throwable error) {
                // If the read cannot even start, the chunk is cached at once as DEFAULT_COLOR, so
                // later ticks do not try it again.
                logError("\u8bfb\u76d8\u5931\u8d25", error);
                int[] fallback = new int[SUB_TILE_SIZE * SUB_TILE_SIZE];
                Arrays.fill(fallback, DEFAULT_COLOR);
                chunkCache.put(key, fallback);
                loadingChunks.remove(key);
            }
        }

        private static int[] parseChunkTag(CompoundTag tag, int minY) {
            // Chunks whose saved Status does not end in "full" return null and show DEFAULT_COLOR.
            if (!tag.getString("Status").endsWith("full")) return null;
            long[] heightmap = tag.getCompound("Heightmaps").getLongArray("WORLD_SURFACE");
            if (heightmap.length == 0) return null;
            // The values per long and the bit width are recovered from the array length, assuming
            // no value spans two longs. For example, 37 longs give ceil(256/37) = 7 values per
            // long and 64/7 = 9 bits each.
            int valuesPerLong = (int) Math.ceil(TILE_SIZE * TILE_SIZE / (double) heightmap.length);
            int heightBits = 64 / valuesPerLong;
            long heightMask = (1L << heightBits) - 1L;

            Map<Integer, PaletteSection> sections = new HashMap<>();
            ListTag tagSections = tag.getList("sections", 10);
            for (int i = 0; i < tagSections.size(); i++) {
                CompoundTag sectionTag = tagSections.getCompound(i);
                CompoundTag states = sectionTag.getCompound("block_states");
                ListTag paletteTags = states.getList("palette", 10);
                if (paletteTags.isEmpty()) continue;
                PaletteSection section = new PaletteSection();
                section.names = new String[paletteTags.size()];
                for (int j = 0; j < paletteTags.size(); j++) {
                    section.names[j] = paletteTags.getCompound(j).getString("Name");
                }
                section.data = states.getLongArray("data");
                // Bits per palette index are the bit length of (palette size − 1), with a minimum
                // of 4. A 5-entry palette gives 4 bits; a 20-entry palette gives 5.
                int bitsPerBlock = Math.max(4, 32 - Integer.numberOfLeadingZeros(
                        Math.max(1, paletteTags.size() - 1)));
                section.bits = bitsPerBlock;
                sections.put((int) sectionTag.getByte("Y"), section);
            }

            int[] colors = new int[SUB_TILE_SIZE * SUB_TILE_SIZE];
            for (int sz = 0; sz < SUB_TILE_SIZE; sz++) {
                for (int sx = 0; sx < SUB_TILE_SIZE; sx++) {
                    int localX = sx * SAMPLE_STEP;
                    int localZ = sz * SAMPLE_STEP;
                    int heightIndex = localZ * TILE_SIZE + localX;
                    long packed = heightmap[heightIndex / valuesPerLong];
                    int shift = (heightIndex % valuesPerLong) * heightBits;
                    // Subtracting 1 from the stored height offset gives the top block's Y. y >> 4
                    // then picks its section and rounds down for negative Y.
                    int y = minY + (int) (packed >>> shift & heightMask) - 1;
                    String name = paletteBlockName(sections.get(y >> 4), y, localX, localZ);
                    colors[sz * SUB_TILE_SIZE + sx] = name == null ? DEFAULT_COLOR
                            : blockColor(name);
                }
            }
            return colors;
        }

        private static String paletteBlockName(PaletteSection section, int y, int x, int z) {
            if (section == null || section.names.length == 0) return null;
            // A single-entry palette or an empty data array makes every block in the section that
            // one entry.
            if (section.names.length == 1 || section.data.length == 0) {
                return section.names[0];
            }
            // Index order is Y, then Z, then X within the 16³ section. For example, y 70, z 4, x 6
            // gives 6*256 + 64 + 6 = 1606. With 5 bits, 12 indices fit per long, so that block
            // sits in long 133 at shift 10*5 = 50.
            int index = (y & 15) * 256 + z * TILE_SIZE + x;
            int perLong = 64 / section.bits;
            int longIndex = index / perLong;
            if (longIndex >= section.data.length) return null;
            int shift = (index % perLong) * section.bits;
            int paletteIndex = (int) (section.data[longIndex] >>> shift & (1L << section.bits) - 1L);
            if (paletteIndex < 0 || paletteIndex >= section.names.length) return null;
            return section.names[paletteIndex];
        }

        /**
         * Colours come from the block's default state with a null level and position. They are
         * cached by name, including the DEFAULT_COLOR used when the lookup throws.
         */
        private static int blockColor(String name) {
            Integer cached = blockColors.get(name);
            if (cached != null) return cached;
            int color;
            try {
                Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(name));
                color = toArgb(block.defaultBlockState().getMapColor(null, null));
            } catch (Throwable ignored) {
                color = DEFAULT_COLOR;
            }
            blockColors.put(name, color);
            return color;
        }

        private static int toArgb(MapColor color) {
            // Swaps the low and high colour bytes and forces full alpha, so 0x7FB238 becomes
            // 0xFF38B27F. A computed value of 0 returns DEFAULT_COLOR instead.
            int base = color.calculateRGBColor(MapColor.Brightness.NORMAL);
            if (base == 0) return DEFAULT_COLOR;
            return 0xFF000000 | (base & 0xFF) << 16 | base & 0xFF00
                    | (base >> 16 & 0xFF);
        }

        private static void logError(String where, Throwable error) {
            // errorCount is only ever incremented, so once five errors have been logged, later
            // ones are not logged at all.
            if (errorCount < 5) {
                errorCount++;
                logInfo("\u5730\u56fe\u91c7\u6837\u51fa\u9519\uff08" + where + "\uff09\uff1a" + error);
            }
        }

        /**
         * One queued tile. colors is filled in 8×8 blocks as chunks arrive, and filled marks which
         * of the 256 chunk slots are done, indexed dz * 16 + dx.
         */
        static final class PendingTile {
            final ServerPlayer player;
            final int x;
            final int z;
            final int[] colors = new int[MAP_WIDTH * MAP_WIDTH];
            final boolean[] filled = new boolean[SAMPLES_PER_TILE];
            final long createdAt = System.currentTimeMillis();

            PendingTile(ServerPlayer player, int x, int z) {
                this.player = player;
                this.x = x;
                this.z = z;
            }
        }

        /**
         * bits is computed from the palette size, not read from the NBT.
         */
        static final class PaletteSection {
            String[] names;
            long[] data;
            int bits;
        }
    }

}
