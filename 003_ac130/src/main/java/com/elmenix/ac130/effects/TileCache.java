/*
 * Keeps a client-side cache of 256 × 256 block map tiles keyed by tile origin, answers point
 * lookups from it, and asks the server for missing tiles around a center. requestArea drops
 * timed-out requests, then walks rings of tiles outward and calls sendRequest for uncached ones
 * until eight are outstanding. storeTile fills the cache when a reply arrives, clears the matching
 * pending entry, evicts the farthest tiles beyond 512, and bumps version so readers can notice the
 * change. All state is static, and onWorldChanged empties it when a different world object is
 * passed in.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.AC130Mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端地图块缓存。每块覆盖 256×256 格，按 2 格步长存成 128×128 的整数阵列，按世界坐标 (x,z) 查值；
 * 缺失的块向服务端请求，待发请求按 (tx,tz) 去重，超时后自动释放。
 */
public final class TileCache {

    /** 单个地图块：{@code blocks} 为 128×128 的格值数组。 */
    public record Tile(int x, int z, int[] blocks) {}

    /** 上一次 {@link #onWorldChanged(Object)} 见到的世界对象（按引用比较）。 */
    private static Object currentWorld = null;

    /** 已缓存的地图块，key = ((long) tx << 32) ^ (tz & 0xFFFFFFFFL)。 */
    private static final Map<Long, Tile> tiles = new HashMap<>();
    /** 按 (tx,tz) 去重的待回复请求，值为发出时刻。 */
    private static final Map<Long, Long> pending = new HashMap<>();
    /**
     * A request older than this is dropped by expirePending, which frees a slot and lets the same
     * tile be requested again.
     */
    private static final long REQUEST_TIMEOUT_MS = 6000L;
    /** 最多同时等待的请求数。 */
    private static final int MAX_PENDING = 8;
    /** 缓存块数上限，超出时淘汰最远的块。 */
    private static final int MAX_TILES = 512;
    /** 版本号，缓存内容变化时加一。 */
    private static int version = 0;
    /** 待发请求已满时记录的时刻，每 2 秒最多更新一次。 */
    private static long lastRequestTime = 0L;

    private TileCache() {
    }

    /** 统一前缀，所有日志均用 info 级。 */
    private static void log(String msg) {
        AC130Mod.LOGGER.info("[AC130] {}", msg);
    }

    private static long key(int tx, int tz) {
        // tz is masked to its low 32 bits and tx fills only the high 32 bits, so the XOR acts as
        // concatenation and each (tx, tz) pair gets its own key.
        return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
    }

    public static int getVersion() {
        return version;
    }

    // ==================== 存取 ====================

    /** 收到地图块：存入缓存并移除对应的待发请求。 */
    public static void storeTile(int tx, int tz, int[] blocks) {
        long k = key(tx, tz);
        // Storing the same origin again replaces the old tile.
        tiles.put(k, new Tile(tx, tz, blocks));
        // 超出上限时淘汰离新块最远的块。
        evictFarTiles(tx, tz);
        boolean removed = pending.remove(k) != null;
        version++;
    }

    /** 块数超过 {@link #MAX_TILES} 时，按与 (centerTx, centerTz) 的距离平方把最远的块淘汰出去。 */
    private static void evictFarTiles(int centerTx, int centerTz) {
        if (tiles.size() <= MAX_TILES) return;
        List<Map.Entry<Long, Tile>> list = new ArrayList<>(tiles.entrySet());
        // Sorted by descending squared distance, so the farthest tiles come first.
        list.sort((a, b) -> Long.compare(squaredDistance(b.getValue(), centerTx, centerTz),
                                          squaredDistance(a.getValue(), centerTx, centerTz)));
        // Removes only the surplus entries. For example, 513 tiles remove one, the farthest from
        // the tile just stored.
        for (int i = 0; i < list.size() - MAX_TILES; i++) {
            tiles.remove(list.get(i).getKey());
        }
    }

    private static long squaredDistance(Tile t, int cx, int cz) {
        // Works in long so squaring large block-coordinate differences does not overflow int.
        long dx = (long) t.x - cx, dz = (long) t.z - cz;
        return dx * dx + dz * dz;
    }

    /** 清理超时的待发请求。 */
    private static void expirePending() {
        long now = System.currentTimeMillis();
        // Runs before each request decision, so slots held by replies that never arrived come free
        // after 6 s.
        pending.entrySet().removeIf(e -> now - e.getValue() > REQUEST_TIMEOUT_MS);
    }

    /** 查询世界坐标 (wx,wz) 处的格值；无数据或越界时返回 0。 */
    public static int getTileValue(double wx, double wz) {
        int tx = tileOrigin(wx), tz = tileOrigin(wz);
        Tile t = tiles.get(key(tx, tz));
        if (t == null) return 0;
        int lx = (int) Math.floor(wx), lz = (int) Math.floor(wz);
        // Example: wx = −3.5 gives tx = −256 and lx = −4, so ax = 252 / 2 = 126. With wz = 10.2,
        // tz = 0 and az = 5, which reads index 5 × 128 + 126 = 766.
        int ax = (lx - tx) / 2;
        int az = (lz - tz) / 2;
        if (ax < 0 || ax >= 128 || az < 0 || az >= 128) return 0;
        return t.blocks[az * 128 + ax];
    }

    /** 世界坐标 -> 所在地图块的起点：向下对齐到 256 的倍数，负数也正确。 */
    private static int tileOrigin(double coord) {
        int c = (int) Math.floor(coord);
        // floorDiv rounds toward negative infinity. So −4 maps to −256, while plain division would
        // give 0.
        return Math.floorDiv(c, 256) * 256;
    }

    /** 列出当前缓存中的块（调试用，如 {@code (0,0) (256,0)}），没有时返回「空」。 */
    public static String describeTiles() {
        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so the listed order can change between calls.
        for (Tile t : tiles.values()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append('(').append(t.x).append(',').append(t.z).append(')');
        }
        return sb.length() == 0 ? "空" : sb.toString();
    }

    // ==================== 请求调度 ====================

    /** 待发请求已满时更新 {@link #lastRequestTime} 的最小间隔。 */
    private static final long REQUEST_MIN_INTERVAL_MS = 2000L;

    /**
     * 以 (centerX, centerZ) 所在块为中心，由近到远逐圈请求范围内尚未缓存的块，
     * 直到待发请求达到 {@link #MAX_PENDING}。
     */
    public static void requestArea(double centerX, double centerZ,
                                    double minX, double minZ, double maxX, double maxZ) {
        expirePending();
        // When full, the call returns without requesting anything. lastRequestTime is refreshed at
        // most once every 2 s.
        if (pending.size() >= MAX_PENDING) {
            long nowMs = System.currentTimeMillis();
            if (nowMs - lastRequestTime > REQUEST_MIN_INTERVAL_MS) {
                lastRequestTime = nowMs;
            }
            return;
        }
        int originX = tileOrigin(centerX), originZ = tileOrigin(centerZ);
        int tminX = tileOrigin(minX), tmaxX = tileOrigin(maxX);
        int tminZ = tileOrigin(minZ), tmaxZ = tileOrigin(maxZ);
        // 由近到远逐圈循环，确保近处的块先发。圈数上限 = 中心到范围边界的最大块数。
        int maxDepth = Math.max(Math.max((originX - tminX) / 256, (tmaxX - originX) / 256),
                                 Math.max((originZ - tminZ) / 256, (tmaxZ - originZ) / 256));
        for (int ring = 0; ring <= maxDepth; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // 只发 Chebyshev 距离刚好等于 ring 的点，也就是这一圈。
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    int tx = originX + dx * 256;
                    int tz = originZ + dz * 256;
                    // Ring cells outside the requested box are skipped, so an off-center range
                    // still gets only its own tiles.
                    if (tx < tminX || tx > tmaxX || tz < tminZ || tz > tmaxZ) continue;
                    if (tiles.containsKey(key(tx, tz))) continue;
                    sendRequest(tx, tz);
                    // Stops the whole walk once eight requests are outstanding. Farther tiles wait
                    // for a later call.
                    if (pending.size() >= MAX_PENDING) return;
                }
            }
        }
    }

    private static void sendRequest(int tx, int tz) {
        expirePending();
        long k = key(tx, tz);
        if (pending.containsKey(k)) return;
        if (pending.size() >= MAX_PENDING) return;
        // The entry is recorded before sending, so if the channel is missing or the send throws,
        // the tile still counts as pending and is not retried until it times out.
        pending.put(k, System.currentTimeMillis());
        if (NetworkHandler.channel == null) {
            log("1E-【CHANNEL 是 null，请求发不出去】");
            return;
        }
        try {
            NetworkHandler.channel.sendToServer(new Packets.MapRequestPacket(tx, tz));
        } catch (Throwable e) {
            log("1E-【请求发送失败】" + e);
            AC130Mod.LOGGER.info("[AC130] 堆栈：", e);
        }
    }

    public static boolean hasPending() {
        return !pending.isEmpty();
    }

    public static int getTileCount() {
        return tiles.size();
    }

    public static int getPendingCount() {
        return pending.size();
    }

    /** 世界对象（按引用比较）变化时清空缓存与待发请求。 */
    public static void onWorldChanged(Object currentWorldInstance) {
        // The first non-null world always counts as a change because currentWorld starts null.
        if (currentWorld != currentWorldInstance) {
            currentWorld = currentWorldInstance;
            int oldCount = tiles.size();
            tiles.clear();
            pending.clear();
            version++;
            log("0-世界已切换，清空地图缓存（原有 " + oldCount + " 块）");
        }
    }

    /**
     * Unlike onWorldChanged, this leaves version and currentWorld unchanged, so version-based
     * readers are not told that tiles vanished.
     */
    public static void clear() {
        tiles.clear();
        pending.clear();
    }
}
