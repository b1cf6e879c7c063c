/*
 * Carries a 128×128 ARGB terrain map from server to client and does the server-side sampling that
 * fills it. A client sends MapRequestPayload with only an origin, and its handler queues a
 * SampleJob in MapSampler. Each MapSampler.tick call works on the head job within a 6 ms budget:
 * it reads loaded chunks directly and asks the chunk map to read unloaded ones from disk on
 * background threads. Finished 8×8 chunk images go to a cache keyed by chunk position and shared
 * by all jobs. A job is sent as MapDataPayload once all 256 chunks are filled, or padded and sent
 * after 15 seconds.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C 载荷：一块导航地图（彩色地形图）。
 * <p>以 (originX, originZ) 为原点的 256×256 米区域采样为 128×128 彩色像，颜色取方块的 MapColor 基色。
 * <p>网络体（原始 ARGB）≈64 KB，由服务端 {@link MapSampler} 异步采样后主动投递；
 * 客户端请求（{@link MapRequestPayload}）只带原点，不发像素。
 */
public record MapDataPayload(int originX, int originZ, int[] colors) implements CustomPacketPayload {

    public static final int SPAN = 256;          // 覆盖米数
    public static final int RES = 2;             // 每像素米数
    public static final int SIZE = SPAN / RES;   // 128
    /**
     * SUB must equal 16 / RES and CHUNKS * SUB must equal SIZE, because blit copies SUB-wide rows
     * into the SIZE-wide image: 16 chunks × 8 pixels = 128.
     */
    static final int SUB = 8;                    // 每 chunk 采样分辨率
    static final int CHUNKS = SPAN / 16;         // 16

    // 未采样格：近黑色
    public static final int UNSURVEYED = 0xFF141A22;
    // 采样失败格：暗绿色
    public static final int FAIL_COLOR = 0xFF244C24;

    public static final Type<MapDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "map_data"));

    /**
     * The codec pairs write with the buffer constructor, so both must handle the fields in the
     * same order.
     */
    public static final StreamCodec<FriendlyByteBuf, MapDataPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MapDataPayload::write, MapDataPayload::new);

    /**
     * Reads the origin and then exactly SIZE*SIZE ints, so a packet is 8 + 16384 × 4 = 65544
     * bytes.
     */
    private MapDataPayload(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), readColors(buf));
    }

    static void log(String msg) {
        AC130Mod.LOGGER.info("[AC130] {}", msg);
    }

    private static int[] readColors(FriendlyByteBuf buf) {
        int[] a = new int[SIZE * SIZE];
        for (int i = 0; i < a.length; i++) {
            a[i] = buf.readInt();
        }
        return a;
    }

    /**
     * colors must hold exactly SIZE*SIZE entries, because readColors reads back that fixed count
     * with no length prefix.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeInt(originX());
        buf.writeInt(originZ());
        for (int c : colors()) {
            buf.writeInt(c);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** C2S：客户端请求以 (originX, originZ) 为原点采一块图。只带两个 int，不发像素。 */
    public record MapRequestPayload(int originX, int originZ) implements CustomPacketPayload {
        public static final Type<MapRequestPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("ac130", "map_request"));

        public static final StreamCodec<FriendlyByteBuf, MapRequestPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MapRequestPayload::write, MapRequestPayload::new);

        private MapRequestPayload(FriendlyByteBuf buf) {
            this(buf.readInt(), buf.readInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeInt(originX());
            buf.writeInt(originZ());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        // 只排队 Job，实际采样由 MapSampler.tick() 按每 tick 预算推进，避免一瞬间采满 128×128 卡顿。
        public static void handle(MapRequestPayload m, IPayloadContext ctx) {
            // Only requests from a server player are queued; any other sender is ignored, and no
            // reply is sent.
            if (ctx.player() instanceof ServerPlayer sp) {
                MapSampler.submit(sp, m.originX(), m.originZ());
            }
        }
    }

    /**
     * 服务端地图采样器：客户端消息只带原点，绝不信任其给出的像素。
     * <p>优先从内存已加载 chunk 直接采；未加载的 chunk 异步读盘解析 NBT，不把区块强制加载进世界。
     * <p>每 tick 有时间预算，平摊到多 tick 完成，避免 128×128 一次采完导致卡顿。
     * <p>所有玩家共用一份 chunk 像素缓存。
     */
    public static final class MapSampler {

        // ---------- 推进预算与缓存策略 ----------
        /** 每 tick 最多花的纳秒预算（约 0.006s，主线程压力低、不卡顿）。 */
        private static final long TICK_BUDGET_NANOS = 6_000_000L;
        /** 单个玩家同时排队的待处理 job 上限，再多就拒绝。 */
        private static final int MAX_JOBS_PER_PLAYER = 8;
        /** 同时在途的异步读盘数上限，避免一口气把 IO 线程打满。 */
        private static final int MAX_READS = 64;

        /**
         * Measured from SampleJob creation, so time spent waiting behind other jobs counts toward
         * the timeout.
         */
        private static final long JOB_TIMEOUT_MS = 15_000L;
        /** chunk 像素缓存条目数：超出即清空（再采时按需重读）。 */
        private static final int CACHE_LIMIT = 60_000;

        /**
         * A FIFO of jobs, worked head-first. It is a plain ArrayList, so submit and tick must run
         * on the same thread.
         */
        private static final java.util.List<SampleJob> JOBS = new java.util.ArrayList<>();

        /** 已采完的 chunk 像素（SUB*SUB ARGB），来源于在线采样与磁盘解析。服务端多玩家共享。 */
        private static final java.util.Map<Long, int[]> CHUNK_PIXELS = new java.util.concurrent.ConcurrentHashMap<>();
        /** 正在后台读盘的 chunk，避免重复提交。 */
        private static final java.util.Set<Long> READING = java.util.concurrent.ConcurrentHashMap.newKeySet();

        /** 方块名 → ARGB 颜色缓存（NBT 解析时避免反复查 registry）。 */
        private static final java.util.Map<String, Integer> NAME_COLORS = new java.util.concurrent.ConcurrentHashMap<>();

        /**
         * Name of the dimension the cached chunk images belong to; compared with each job's level
         * before the job advances.
         */
        private static String lastDim = "";
        /** 维度切换代数：旧维度的读盘回调据此丢弃结果。 */
        private static int generation = 0;
        private MapSampler() {
        }

        /**
         * 入队一个新 Job（同原点同玩家不重复）。由 {@link MapRequestPayload#handle} 调用。
         */
        public static void submit(ServerPlayer player, int cx, int cz) {
            // 已存在相同原点则忽略
            for (SampleJob j : JOBS) {
                // Matching is by player object identity and exact origin, so a repeated request
                // while the first is still queued is dropped, not refreshed.
                if (j.player == player && j.originX == cx && j.originZ == cz) {
                    return;
                }
            }
            // 队列上限保护
            long mine = JOBS.stream().filter(j -> j.player == player).count();
            // A player's ninth queued request is dropped silently; the client gets no map for it.
            if (mine >= MAX_JOBS_PER_PLAYER) {
                return;
            }
            JOBS.add(new SampleJob(player, cx, cz));
        }

        public static void tick() {
            if (JOBS.isEmpty()) {
                return;
            }

            // The deadline is checked only before each job, so a single advance call can run past
            // it.
            long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
            // 轮询 JOBS：每个 Job 在自己的世界推进，结束的及时清掉并发回
            while (!JOBS.isEmpty() && System.nanoTime() < deadline) {
                SampleJob job = JOBS.get(0);
                // Jobs of players who have left or died are discarded without sending anything.
                if (job.player.hasDisconnected() || !job.player.isAlive()) {
                    JOBS.remove(0);
                    continue;
                }
                ServerLevel level = job.player.serverLevel();

                // Runs before every advance, so a job never reads chunk images from another
                // dimension. If queued jobs come from different dimensions, each switch between
                // them clears the cache again.
                dropCacheIfDimensionChanged(level);
                int pending = advance(job, level);
                boolean timedOut = System.currentTimeMillis() - job.startedAt > JOB_TIMEOUT_MS;
                // If the head job still waits on disk reads, the loop breaks and later jobs wait
                // too, even ones the cache could serve. For example, a job with 3 chunks still
                // unread at 16 s gets those chunks painted UNSURVEYED and is sent.
                if (pending == 0 || timedOut) {
                    if (timedOut) {
                        fillUnfinished(job);
                    }
                    send(job);
                    JOBS.remove(0);
                } else {
                    // 当前 Job 在等异步读盘，留给下一 tick 继续
                    break;
                }
            }
        }

        /** 切换维度时整缓存作废，避免跨维度混叠。 */
        private static void dropCacheIfDimensionChanged(ServerLevel level) {
            String dim = level.dimension().location().toString();
            if (!dim.equals(lastDim)) {
                lastDim = dim;
                // The generation bump and both clears happen under the READING lock, which the
                // disk callbacks also take. A callback therefore either stored its result before
                // the clear or sees a new generation and discards it.
                synchronized (READING) {
                    generation++;
                    CHUNK_PIXELS.clear();
                    READING.clear();
                }
            }
            // 简单容量保护：超过阈值就清空，再采时重读
            if (CHUNK_PIXELS.size() > CACHE_LIMIT) {
                // This overflow clear does not bump generation, so reads already in flight still
                // store their results afterwards.
                CHUNK_PIXELS.clear();
            }
        }

        /** 推进当前 Job：能在内存采的直接采，未加载的提交后台读盘。返回未完成 chunk 数。 */
        private static int advance(SampleJob job, ServerLevel level) {
            net.minecraft.server.level.ServerChunkCache cache = level.getChunkSource();
            // The shift floors, so the image always starts on a chunk boundary. For example,
            // originX 40 gives baseCx 2 and the image begins at block 32, and originX -1 gives
            // chunk -1.
            int baseCx = job.originX >> 4;
            int baseCz = job.originZ >> 4;

            int pending = 0;
            for (int i = 0; i < CHUNKS * CHUNKS; i++) {
                if (job.chunkDone[i]) {
                    continue;
                }
                // Row-major over the 16×16 chunk grid: i = 37 gives x = 5, z = 2.
                int x = i % CHUNKS;
                int z = i / CHUNKS;
                int cx = baseCx + x;
                int cz = baseCz + z;
                long key = ChunkPos.asLong(cx, cz);

                int[] cols = CHUNK_PIXELS.get(key);
                if (cols == null) {
                    // 在线尝试：已加载即可读，且不会强加载
                    net.minecraft.world.level.chunk.LevelChunk chunk = cache.getChunkNow(cx, cz);
                    // A loaded but empty chunk falls through to the disk path like an unloaded
                    // one.
                    if (chunk != null && !chunk.isEmpty()) {
                        cols = fromLoadedChunk(level, chunk);
                        CHUNK_PIXELS.put(key, cols);
                    }
                }

                if (cols != null) {
                    blit(job, x, z, cols);
                    job.chunkDone[i] = true;
                } else {
                    // 未加载：异步读盘（带并发上限，后台 IO 不阻塞）
                    if (READING.size() < MAX_READS && READING.add(key)) {
                        requestFromDisk(level, cx, cz, key);
                    }
                    // Counts every chunk not yet cached, whether or not a read was started for it
                    // this time.
                    pending++;
                }
            }
            return pending;
        }

        /**
         * Copies the chunk's 8 rows into the image. For chunk x = 3, z = 1 and py = 2, the row is
         * 10 and the copy starts at 10 × 128 + 24 = 1304.
         */
        private static void blit(SampleJob job, int cx, int cz, int[] cols) {
            for (int py = 0; py < SUB; py++) {
                int rawRow = cz * SUB + py;
                System.arraycopy(cols, py * SUB, job.colors, rawRow * SIZE + cx * SUB, SUB);
            }
        }

        /** 超时兜底：剩余 chunk 全填未采样色，避免图里留空洞。 */
        private static void fillUnfinished(SampleJob job) {
            // Nothing is written to the cache, so a later job tries these chunks again.
            for (int i = 0; i < CHUNKS * CHUNKS; i++) {
                if (job.chunkDone[i]) {
                    continue;
                }
                int x = i % CHUNKS;
                int z = i / CHUNKS;
                int[] cols = new int[SUB * SUB];
                java.util.Arrays.fill(cols, UNSURVEYED);
                blit(job, x, z, cols);
                job.chunkDone[i] = true;
            }
        }

        /**
         * A failed send is only logged; tick still removes the job.
         */
        private static void send(SampleJob job) {
            try {
                PacketDistributor.sendToPlayer(job.player,
                        new MapDataPayload(job.originX, job.originZ, job.colors));
            } catch (Throwable t) {
                logErr("发送地图数据失败", t);
            }
        }

        // ==================== 在线采样（已加载 chunk） ====================

        private static int[] fromLoadedChunk(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk) {
            // Samples every second block, local x and z = 0, 2, …, 14, so each pixel takes its
            // colour from the minimum corner of a 2×2 cell.
            int[] cols = new int[SUB * SUB];
            try {
                int originX = chunk.getPos().getMinBlockX();
                int originZ = chunk.getPos().getMinBlockZ();
                int minY = level.getMinBuildHeight();
                net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
                for (int sz = 0; sz < SUB; sz++) {
                    for (int sx = 0; sx < SUB; sx++) {
                        int lx = sx * RES;
                        int lz = sz * RES;
                        // The WORLD_SURFACE height is one above the highest non-air block, so the
                        // block at surf is normally air, and the step below reaches the top block.
                        int surf = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, lx, lz);
                        pos.set(originX + lx, surf, originZ + lz);
                        net.minecraft.world.level.block.state.BlockState state = chunk.getBlockState(pos);
                        // 表面为空气时，向下取一格
                        if (state.isAir() && surf - 1 >= minY) {
                            pos.setY(surf - 1);
                            state = chunk.getBlockState(pos);
                        }
                        MapColor mc = state.getMapColor(level, pos);
                        cols[sz * SUB + sx] = toArgb(mc);
                    }
                }
            } catch (Throwable t) {
                logErr("读内存区块失败", t);
                // The failure colour is returned and cached by advance like a normal image, so it
                // stays until the cache is cleared.
                java.util.Arrays.fill(cols, FAIL_COLOR);
            }
            return cols;
        }

        // ==================== 异步读盘（未加载 chunk） ====================

        /**
         * 异步 chunkMap.read → 回调内解析 NBT → 放入共享缓存 → 移出 READING 集合。
         */
        private static void requestFromDisk(ServerLevel level, int cx, int cz, long key) {
            // minY is read here, on the calling thread, so the completion callback does not need
            // the level.
            int minY = level.getMinBuildHeight();
            final int gen;
            synchronized (READING) {
                // The generation at submit time is captured so the callback can detect a dimension
                // switch that happened while it read.
                gen = generation;
            }
            try {
                level.getChunkSource().chunkMap.read(new net.minecraft.world.level.ChunkPos(cx, cz))
                        .whenComplete((optTag, t) -> {
                            int[] cols;
                            // A chunk absent on disk becomes UNSURVEYED and is cached, so it is
                            // not read again until the cache is cleared.
                            if (t != null || optTag == null || optTag.isEmpty()) {
                                cols = new int[SUB * SUB];
                                java.util.Arrays.fill(cols, UNSURVEYED);
                            } else {
                                try {
                                    cols = fromNbt(optTag.get(), minY);
                                    if (cols == null) {
                                        cols = new int[SUB * SUB];
                                        java.util.Arrays.fill(cols, UNSURVEYED);
                                    }
                                } catch (Throwable tt) {
                                    logErr("解析区块 NBT 失败", tt);
                                    cols = new int[SUB * SUB];
                                    java.util.Arrays.fill(cols, FAIL_COLOR);
                                }
                            }
                            synchronized (READING) {
                                if (gen != generation) {
                                    // The key is not removed from READING here: the generation
                                    // bump already cleared that set.
                                    return;
                                }
                                CHUNK_PIXELS.put(key, cols);
                                READING.remove(key);
                            }
                        });
            } catch (Throwable t) {
                // Submitting the read failed right away, so the fallback image is stored directly,
                // without the generation check.
                logErr("读盘失败", t);
                int[] cols = new int[SUB * SUB];
                java.util.Arrays.fill(cols, UNSURVEYED);
                CHUNK_PIXELS.put(key, cols);
                READING.remove(key);
            }
        }

        /**
         * 解析 chunk NBT：用 WORLD_SURFACE 定高，用对应段的 block_states 解方块 ID 取色。
         */
        private static int[] fromNbt(net.minecraft.nbt.CompoundTag tag, int minY) {
            // Null means not a full chunk; the caller then paints the chunk UNSURVEYED. endsWith
            // accepts the status with or without a namespace.
            String status = tag.getString("Status");
            if (!status.endsWith("full")) {
                return null; // 仅 full chunk 含 heightmap 与 sections 的有效数据
            }
            net.minecraft.nbt.CompoundTag heightmaps = tag.getCompound("Heightmaps");
            long[] surf = heightmaps.getLongArray("WORLD_SURFACE");
            if (surf.length == 0) {
                return null;
            }
            // Values per long come from the array length, since 256 heights are packed without
            // spanning longs. 37 longs give ceil(256/37) = 7 values per long, 64/7 = 9 bits each,
            // and mask 511.
            int vpl = (int) Math.ceil(256.0 / surf.length); // 每 long 装几个高度值
            int bits = 64 / vpl;                            // 每值 bits
            long mask = (1L << bits) - 1;

            // 段级 block_states（section Y → SectionPalette）
            java.util.Map<Integer, SectionPalette> sectionPal = new java.util.HashMap<>();
            // Type 10 is the NBT compound tag, so only compound list elements are read.
            net.minecraft.nbt.ListTag sections = tag.getList("sections", 10);
            for (int i = 0; i < sections.size(); i++) {
                net.minecraft.nbt.CompoundTag sec = sections.getCompound(i);
                net.minecraft.nbt.CompoundTag bs = sec.getCompound("block_states");
                net.minecraft.nbt.ListTag palList = bs.getList("palette", 10);
                // Sections with no palette are left out, and blockNameAt returns null for them,
                // which maps to UNSURVEYED.
                if (palList.isEmpty()) {
                    continue;
                }
                SectionPalette sp = new SectionPalette();
                sp.palette = new String[palList.size()];
                for (int k = 0; k < palList.size(); k++) {
                    net.minecraft.nbt.CompoundTag e = palList.getCompound(k);
                    sp.palette[k] = e.getString("Name");
                }
                sp.data = bs.getLongArray("data");
                // bits per entry: max(4, ceil(log2(palette_size)))
                int bitsEntry = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(1, palList.size() - 1)));
                sp.bits = bitsEntry;
                // The Y byte keeps its sign, so sections below zero, such as -4, are found by topY
                // >> 4.
                sectionPal.put((int) sec.getByte("Y"), sp);
            }

            int[] cols = new int[SUB * SUB];
            for (int sz = 0; sz < SUB; sz++) {
                for (int sx = 0; sx < SUB; sx++) {
                    int lx = sx * RES;
                    int lz = sz * RES;
                    // Heightmap entries run z * 16 + x. For lx = 6, lz = 4, idx = 70; with 7 per
                    // long that is long 10 at bit offset 0.
                    int idx = lz * 16 + lx;
                    int vIdx = idx / vpl;
                    int vOff = (idx % vpl) * bits;
                    int hVal = (int) ((surf[vIdx] >>> vOff) & mask);
                    // Stored heights count up from the world's minimum build height.
                    int wy = minY + hVal;

                    // y = wy - 1：取表面下一格，避免落到空气层。
                    int topY = wy - 1;
                    // The shift floors, so topY = -1 gives section -1.
                    int sectionY = topY >> 4;
                    String blockId = blockNameAt(sectionPal.get(sectionY), topY, lx, lz);
                    cols[sz * SUB + sx] = blockId == null ? UNSURVEYED : colorOfBlock(blockId);
                }
            }
            return cols;
        }

        /** 段内 palette + data 解码：给定 y∈[sectionY*16, sectionY*16+15]，返回方块 ID 字符串。 */
        private static String blockNameAt(SectionPalette sp, int blockY, int lx, int lz) {
            if (sp == null || sp.palette.length == 0) {
                return null;
            }
            if (sp.palette.length == 1 || sp.data.length == 0) {
                return sp.palette[0]; // 单一 palette：全段同一方块
            }
            // 段内排布：y*256 + z*16 + x；段内坐标从 blockY 取 0~15
            int by = blockY & 15;
            // For by = 3, lz = 4, lx = 6: idx = 768 + 64 + 6 = 838. With 4 bits that is long 52,
            // shifted by (838 % 16) × 4 = 24.
            int idx = by * 16 * 16 + lz * 16 + lx;
            int perLong = 64 / sp.bits;
            int longIdx = idx / perLong;
            // An index past the data array gives null, which the caller paints UNSURVEYED.
            if (longIdx >= sp.data.length) {
                return null;
            }
            int palIdx = (int) ((sp.data[longIdx] >>> ((idx % perLong) * sp.bits)) & ((1L << sp.bits) - 1));
            return (palIdx >= 0 && palIdx < sp.palette.length) ? sp.palette[palIdx] : null;
        }

        /**
         * Results are cached by name, including failures, so each name is normally resolved once;
         * concurrent callers may both resolve it.
         */
        private static int colorOfBlock(String blockId) {
            Integer cached = NAME_COLORS.get(blockId);
            if (cached != null) {
                return cached;
            }
            int color;
            try {
                net.minecraft.world.level.block.Block blk = BuiltInRegistries.BLOCK
                        .get(ResourceLocation.parse(blockId));
                // Uses the block's default state with a null level and position, so the colour
                // does not depend on block state or location.
                MapColor mc = blk.defaultBlockState().getMapColor(null, null);
                color = toArgb(mc);
            } catch (Throwable t) {
                // 解析失败：按未采样色处理
                color = UNSURVEYED;
            }
            NAME_COLORS.put(blockId, color);
            return color;
        }

        /**
         * MapColor 基色 ×0.86（NORMAL 亮度）→ 不透明 ARGB（交换 R/B 通道）。
         * <p>颜色为 0（无）时返回未采样色。
         */
        private static int toArgb(MapColor color) {
            int rgb = color.calculateRGBColor(MapColor.Brightness.NORMAL);
            if (rgb == 0) {
                return UNSURVEYED;
            }
            // For example, rgb 0xFF38B27F gives r 0x7F, g 0xB2, b 0x38, and so 0xFF7FB238.
            int r = (rgb & 0xFF);
            int g = (rgb >> 8) & 0xFF;
            int b = (rgb >> 16) & 0xFF;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        // ---------- 内部数据类 ----------

        /** 一个待完成的地图采样 Job：每 tick 推进一部分。 */
        static final class SampleJob {
            final ServerPlayer player;
            final int originX;
            final int originZ;
            /**
             * Starts all zero, fully transparent, until blit or fillUnfinished writes each chunk's
             * cells; chunkDone uses the same row-major index as advance.
             */
            final int[] colors = new int[SIZE * SIZE];
            final boolean[] chunkDone = new boolean[CHUNKS * CHUNKS];
            final long startedAt;

            SampleJob(ServerPlayer player, int originX, int originZ) {
                this.player = player;
                this.originX = originX;
                this.originZ = originZ;
                this.startedAt = System.currentTimeMillis();
            }
        }

        /**
         * Palette names in index order, the packed data longs, and the bits per entry computed in
         * fromNbt.
         */
        static final class SectionPalette {
            String[] palette;
            long[] data;
            int bits;
        }

        private static void logErr(String where, Throwable t) {
            // The counter is static and never reset, so only the first five sampling errors of a
            // server run are logged. Callers include background read threads.
            if (errCount < 5) {
                errCount++;
                log("地图采样出错（" + where + "）：" + t);
            }
        }

        private static int errCount = 0;
    }
}
