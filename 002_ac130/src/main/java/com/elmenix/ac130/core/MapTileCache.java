/*
 * Keeps a client-side cache of map colour tiles, each covering 256 × 256 blocks and holding 128 ×
 * 128 colours, one per 2 × 2 block cell. requestTilesAround sends a MapRequestPayload for each
 * missing tile inside given bounds, nearest rings first, and records it as pending. storeTile
 * files a received tile, clears its pending entry, evicts the farthest tiles past the cap and
 * bumps version. sampleColor reads colours back by world position. Pending requests expire after
 * six seconds, at most eight are outstanding, and a new level object drops everything.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.network.PacketDistributor;

public final class MapTileCache {
    /**
     * colors is read row by row along z, so it must hold at least 128 × 128 entries for
     * sampleColor.
     */
    public record MapTile(int originX, int originZ, int[] colors) {
    }

    /**
     * Keyed by tileKey of the tile origin; origins coming from tileOrigin are always multiples of
     * 256.
     */
    private static final Map<Long, MapTile> tiles = new HashMap<>();
    // 已发出请求但还没收到响应的瓦片 -> 发出时间。用它作去重、限流、超时。
    private static final Map<Long, Long> requestTimes = new HashMap<>();
    private static final long REQUEST_TTL_MS = 6000L;
    // 最多同时挂着几个待响应的请求。
    private static final int MAX_PENDING_REQUESTS = 8;
    // 缓存上限：超过就把离新存入瓦片最远的瓦片丢掉。
    private static final int MAX_TILES = 512;
    /**
     * Incremented on every stored tile and on a world change, so readers can compare it with a
     * saved value to see that the cache changed.
     */
    private static int version;
    private static long lastWarnTime;
    // 当前世界句柄；切换世界时清空旧缓存。
    private static Object currentWorld;

    private MapTileCache() {
    }

    private static void log(String message) {
        AC130Mod.LOGGER.info("[AC130] {}", message);
    }

    /**
     * Packs originX into the high 32 bits and originZ into the low 32. Masking originZ stops its
     * sign bits from spilling into the high half, so every pair gives a distinct key; for example,
     * (-256, 0) and (0, -256) differ.
     */
    private static long tileKey(int originX, int originZ) {
        return ((long) originX << 32) ^ (originZ & 0xFFFFFFFFL);
    }

    public static int version() {
        return version;
    }

    /**
     * The new tile is stored before eviction and is at distance zero from itself, so it is never
     * the one removed.
     */
    public static void storeTile(int originX, int originZ, int[] colors) {
        long key = tileKey(originX, originZ);
        tiles.put(key, new MapTile(originX, originZ, colors));
        evictFarthest(originX, originZ);
        boolean hadRequest = requestTimes.remove(key) != null;
        version++;
    }

    /**
     * Sorts all tiles by distance from the given origin, farthest first, and removes just enough
     * to get back to MAX_TILES. Because this runs after each insert, it usually removes one: 513
     * tiles drops the single farthest.
     */
    private static void evictFarthest(int centerX, int centerZ) {
        if (tiles.size() <= MAX_TILES) {
            return;
        }
        List<Map.Entry<Long, MapTile>> entries = new ArrayList<>(tiles.entrySet());
        entries.sort((e1, e2) -> Long.compare(distanceSq(e2.getValue(), centerX, centerZ), distanceSq(e1.getValue(), centerX, centerZ)));
        int removeCount = entries.size() - MAX_TILES;
        for (int i = 0; i < removeCount; i++) {
            tiles.remove(entries.get(i).getKey());
        }
    }

    /**
     * Uses long arithmetic because squared distances between block origins can exceed the int
     * range.
     */
    private static long distanceSq(MapTile tile, int centerX, int centerZ) {
        long dx = (long) tile.originX() - centerX;
        long dz = (long) tile.originZ() - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Drops pending entries older than REQUEST_TTL_MS, so a request whose response never arrives
     * frees its slot and can be sent again.
     */
    private static void purgeExpiredRequests() {
        long now = System.currentTimeMillis();
        requestTimes.entrySet().removeIf(entry -> now - entry.getValue() > REQUEST_TTL_MS);
    }

    /**
     * Returns 0 when the tile is not cached. The offset inside the tile, 0 to 255, is halved to a
     * cell index of 0 to 127. For x = -3.5, floor gives -4, the origin is -256, and the cell is
     * 252 / 2 = 126.
     */
    public static int sampleColor(double worldX, double worldZ) {
        int originX = tileOrigin(worldX);
        int originZ = tileOrigin(worldZ);
        MapTile tile = tiles.get(tileKey(originX, originZ));
        if (tile == null) {
            return 0;
        }
        int sx = ((int) Math.floor(worldX) - originX) / 2;
        int sz = ((int) Math.floor(worldZ) - originZ) / 2;
        if (sx < 0 || sx >= 128 || sz < 0 || sz >= 128) {
            return 0;
        }
        return tile.colors()[sz * 128 + sx];
    }

    /**
     * floorDiv rounds toward negative infinity, so -1 maps to origin -256 rather than 0, keeping
     * negative coordinates in the right tile.
     */
    private static int tileOrigin(double coordinate) {
        int world = (int) Math.floor(coordinate);
        return Math.floorDiv(world, 256) * 256;
    }

    /**
     * Lists cached origins as "(x,z)" separated by spaces, in HashMap order, or "空" when the cache
     * is empty.
     */
    public static String describeTiles() {
        StringBuilder sb = new StringBuilder();
        for (MapTile tile : tiles.values()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('(').append(tile.originX()).append(',').append(tile.originZ()).append(')');
        }
        return sb.length() == 0 ? "空" : sb.toString();
    }

    /**
     * Purges stale requests, then returns at once if eight are already pending. Otherwise it walks
     * square rings of tiles around the centre tile, out to the ring that reaches the farthest
     * bound. It requests each uncached origin inside the bounds until the pending cap is hit, so
     * near tiles are asked for first.
     */
    public static void requestTilesAround(double centerX, double centerZ, double minX, double minZ, double maxX, double maxZ) {
        purgeExpiredRequests();
        // 待处理请求过多时跳过本轮。
        if (requestTimes.size() >= MAX_PENDING_REQUESTS) {
            long now = System.currentTimeMillis();
            if (now - lastWarnTime > 2000L) {
                lastWarnTime = now;
            }
            return;
        }
        int centerOriginX = tileOrigin(centerX);
        int centerOriginZ = tileOrigin(centerZ);
        int minOriginX = tileOrigin(minX);
        int maxOriginX = tileOrigin(maxX);
        int minOriginZ = tileOrigin(minZ);
        int maxOriginZ = tileOrigin(maxZ);
        // ringR is the largest distance, in whole tiles, from the centre tile to any side of the
        // bounds; a centre origin of 0 with a maxX origin of 512 gives 2 rings.
        int ringR = Math.max(Math.max((centerOriginX - minOriginX) / 256, (maxOriginX - centerOriginX) / 256),
            Math.max((centerOriginZ - minOriginZ) / 256, (maxOriginZ - centerOriginZ) / 256));
        // 按中心向外一圈一圈发：先近后远，每块用独立请求包。
        for (int r = 0; r <= ringR; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // 空心圈（只发当前圈边框）；r=0 是中心本身
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    int wx = centerOriginX + dx * 256;
                    int wz = centerOriginZ + dz * 256;
                    if (wx < minOriginX || wx > maxOriginX || wz < minOriginZ || wz > maxOriginZ) {
                        continue;
                    }
                    // Tiles already cached are skipped here; tiles already pending are filtered
                    // inside requestTile.
                    if (tiles.containsKey(tileKey(wx, wz))) {
                        continue;
                    }
                    requestTile(wx, wz);
                    // Stops as soon as the cap is reached, so later and farther tiles wait for a
                    // following call.
                    if (requestTimes.size() >= MAX_PENDING_REQUESTS) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records the send time before sending. If the send throws, the entry stays, so the tile is
     * not asked for again until the TTL passes.
     */
    private static void requestTile(int originX, int originZ) {
        purgeExpiredRequests();
        long key = tileKey(originX, originZ);
        if (requestTimes.containsKey(key) || requestTimes.size() >= MAX_PENDING_REQUESTS) {
            return;
        }
        requestTimes.put(key, System.currentTimeMillis());
        try {
            PacketDistributor.sendToServer(new MapDataPayload.MapRequestPayload(originX, originZ));
        } catch (Throwable t) {
            log("1E-【请求发送失败】" + t);
            AC130Mod.LOGGER.info("[AC130] 堆栈：", t);
        }
    }

    public static boolean hasPendingRequests() {
        return !requestTimes.isEmpty();
    }

    public static int tileCount() {
        return tiles.size();
    }

    public static int pendingCount() {
        return requestTimes.size();
    }

    /**
     * Compares by reference, so passing the same level object again does nothing. A new object
     * clears tiles and pending requests and bumps version so readers rebuild.
     */
    public static void onWorldChanged(Object level) {
        if (currentWorld != level) {
            currentWorld = level;
            int old = tiles.size();
            tiles.clear();
            requestTimes.clear();
            version++;
            log("0-世界已切换，清空地图缓存（原有 " + old + " 块）");
        }
    }

    /**
     * Unlike onWorldChanged, this leaves version and currentWorld unchanged.
     */
    public static void clear() {
        tiles.clear();
        requestTimes.clear();
    }
}
