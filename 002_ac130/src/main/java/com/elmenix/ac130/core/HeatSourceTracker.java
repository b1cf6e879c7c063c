/*
 * Tracks client-side heat around the camera: ground under living entities that stand still, solid
 * surfaces near fire, lava and similar blocks, and how submerged each living entity is. tick()
 * drives every update from one shared counter, each on its own cadence, and the updates write into
 * static maps keyed by packed block positions or entity UUIDs. Callers read the counts and
 * parallel key/value arrays through the accessors, never the maps. Those arrays are refreshed by
 * snapshotHeat() every 6 ticks, so they can lag the maps by up to 6 ticks. clear() empties all of
 * it and restarts the counter.
 */
package com.elmenix.ac130.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class HeatSourceTracker {

    // --- Accumulated heat (pos → float, accumulates via exposure) ---
    private static final HashMap<Long, Float> heatMap = new HashMap<>();
    /**
     * getEntityCoverage reports 1 minus this value, so a fully submerged entity gives 0.45.
     */
    private static final HashMap<UUID, Float> submersion = new HashMap<>();      // 0 = dry, → 0.55 = submerged
    /**
     * Ticks each entity has stood still on the ground. The count rises by 3 per call because
     * updateStillEntities runs every third tick, and the entry is removed as soon as the entity
     * moves or leaves the ground.
     */
    private static final HashMap<UUID, Integer> stillTicks = new HashMap<>();
    /**
     * Drives every cadence below and the 200-tick pruning; clear() resets it to 0.
     */
    private static int tick = 0;

    // --- Snapshot arrays (written in tick()) ---
    private static long[] heatKeys = new long[0];
    private static float[] heatValues = new float[0];
    /**
     * heatCount, not the array length, marks how many slots are valid.
     */
    private static int heatCount = 0;

    // --- Block heat (transient, not accumulated) ---
    private static final HashMap<Long, Float> blockHeatMap = new HashMap<>();
    private static long[] blockHeatKeys = new long[0];
    private static float[] blockHeatValues = new float[0];
    private static int blockHeatCount = 0;

    /**
     * Call once per client tick. Updates accumulated ground heat.
     */
    public static void tick(ClientLevel level, BlockPos cameraPos) {
        tick++;

        if (tick % 3 == 0) {
            updateStillEntities(level, cameraPos);
        }
        if (tick % 4 == 0) {
            updateSubmersion(level, cameraPos);
        }
        // Decay accumulated heat every other tick
        if (tick % 2 == 0) {
            decayHeat();
        }
        // Recompute block heat every ~1.5s
        if (tick % 30 == 0) {
            updateBlockHeat(level, cameraPos);
        }
        // This runs after any update due on the same tick. Every multiple of 30 is also a multiple
        // of 6, so freshly rebuilt block heat is published on the same tick.
        if (tick % 6 == 0) {
            snapshotHeat();
        }
    }

    // --- Snapshot accessors ---
    public static int getHeatCount() { return heatCount; }
    /**
     * The index must be below getHeatCount(). The arrays can be longer and hold stale values past
     * that count.
     */
    public static long getHeatKey(int i) { return heatKeys[i]; }
    public static float getHeatValue(int i) { return heatValues[i]; }
    public static int getBlockHeatCount() { return blockHeatCount; }
    public static long getBlockHeatKey(int i) { return blockHeatKeys[i]; }
    public static float getBlockHeatValue(int i) { return blockHeatValues[i]; }

    /**
     * Returns 1 for entities never seen underwater or already dropped below the removal threshold,
     * and falls to 0.45 at full submersion.
     */
    public static float getEntityCoverage(LivingEntity e) {
        Float entHeat = submersion.get(e.getUUID());
        return entHeat != null ? 1.0f - entHeat : 1.0f;
    }

    /**
     * Counts drop to 0 so readers see no entries, while the snapshot arrays keep their capacity
     * for reuse.
     */
    public static void clear() {
        heatMap.clear();
        submersion.clear();
        stillTicks.clear();
        blockHeatMap.clear();
        heatCount = 0;
        blockHeatCount = 0;
        tick = 0;
    }

    // ==========================================
    // Heat source systems
    // ==========================================

    private static void updateStillEntities(ClientLevel level, BlockPos camera) {
        // A one-block box inflated to 49×25×49 blocks around the camera.
        AABB box = new AABB(camera).inflate(24, 12, 24);
        Set<UUID> alive = new HashSet<>();

        List<LivingEntity> entities = level.getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e.isAlive() && !(e instanceof ArmorStand));
        for (LivingEntity e : entities) {
            UUID uuid = e.getUUID();
            alive.add(uuid);

            if (!e.onGround()) {
                stillTicks.remove(uuid);
                continue;
            }

            // Horizontal speed above 0.01 blocks per tick (0.0001 squared) resets the stillness
            // count.
            double speed = e.getDeltaMovement().horizontalDistanceSqr();
            if (speed > 0.0001) {
                stillTicks.remove(uuid);
                continue;
            }

            int still = stillTicks.getOrDefault(uuid, 0) + 3;
            stillTicks.put(uuid, still);
            // Heat starts after 20 consecutive still calls, about 60 ticks.
            if (still < 60) continue;

            BlockPos below = e.blockPosition().below();
            if (!level.getBlockState(below).canOcclude()) continue;

            // Example: at still=60 each call adds 0.0086, rising to 0.014 from still=600 on. The
            // running total per block is capped at 0.5.
            float contribution = 0.008f + Math.min(still, 600) * 0.00001f;
            addHeat(below.asLong(), contribution, 0.5f);
        }

        // This needs tick to be a multiple of both 3 and 200, so pruning happens every 600 ticks
        // and drops entries for entities that are dead or outside the box.
        if (tick % 200 == 0) {
            stillTicks.keySet().retainAll(alive);
        }
    }

    private static void updateSubmersion(ClientLevel level, BlockPos camera) {
        AABB box = new AABB(camera).inflate(32, 16, 32);
        Set<UUID> alive = new HashSet<>();

        List<LivingEntity> entities = level.getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e.isAlive() && !(e instanceof ArmorStand));
        for (LivingEntity e : entities) {
            UUID uuid = e.getUUID();
            alive.add(uuid);
            float entHeat = submersion.getOrDefault(uuid, 0.0f);
            if (e.isUnderWater()) {
                // Moves 1.6% of the remaining gap toward 0.55 each call; starting dry, the first
                // step gives 0.0088.
                entHeat = Math.min(entHeat + (0.55f - entHeat) * 0.016f, 0.55f);
                submersion.put(uuid, entHeat);
            } else if (entHeat > 0.0f) {
                // Out of water the level shrinks by 1.2% per call. Below 0.005 the entry is
                // dropped, which returns coverage to 1.
                entHeat *= 0.988f;
                if (entHeat < 0.005f) {
                    submersion.remove(uuid);
                    continue;
                }
                submersion.put(uuid, entHeat);
            }
        }

        // Every multiple of 200 is also a multiple of 4, so this pruning runs every 200 ticks.
        if (tick % 200 == 0) {
            submersion.keySet().retainAll(alive);
        }
    }

    // ==========================================
    // Block heat — heat source blocks near the camera
    // and the solid surfaces around them.
    // ==========================================

    private static void updateBlockHeat(ClientLevel level, BlockPos cameraPos) {
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
        int cx = cameraPos.getX();
        int cy = cameraPos.getY();
        int cz = cameraPos.getZ();

        // Rebuilt from scratch, so a removed source vanishes on the next rebuild.
        blockHeatMap.clear();

        // Scans 21×21×13 = 5733 block states around the camera.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                for (int dy = -6; dy <= 6; dy++) {
                    // check is reused. spreadHeat reads its coordinates but moves only dst, so
                    // this loop's position stays intact.
                    check.set(cx + dx, cy + dy, cz + dz);
                    BlockState state = level.getBlockState(check);
                    Block block = state.getBlock();
                    float temp = getBlockHeat(block);
                    if (temp <= 0.0f) continue;

                    // Source block always gets full value
                    blockHeatMap.put(check.asLong(), temp);

                    // Spread to nearby surfaces
                    spreadHeat(level, check, dst, temp);
                }
            }
        }
    }

    private static void spreadHeat(ClientLevel level, BlockPos.MutableBlockPos src,
                                           BlockPos.MutableBlockPos dst, float temp) {
        int sx = src.getX();
        int sy = src.getY();
        int sz = src.getZ();
        // Sources of 0.7 and up (lava, fire, campfires, magma, lava cauldrons) spread 4 blocks;
        // the others spread 3.
        int radius = temp >= 0.7f ? 4 : 3;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The vertical range runs from radius blocks below the source to 1 above, so heat
                // lands mostly on surfaces under it.
                for (int dy = -radius; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dist > radius) continue;
                    dst.set(sx + dx, sy + dy, sz + dz);
                    if (!level.getBlockState(dst).canOcclude()) continue;
                    // Example: lava (1.0, radius 4) at distance 1 gives falloff 0.8, adding 0.064
                    // capped at 0.56. At distance 4 it adds 0.016 capped at 0.14.
                    float falloff = 1.0f - dist / (radius + 1.0f);
                    float heatValue = temp * falloff * 0.08f;
                    // A soul torch at distance 3 still passes: 0.4 × 0.25 × 0.08 = 0.008.
                    if (heatValue < 0.003f) continue;
                    // Spread heat goes into the accumulated heatMap, not blockHeatMap, so it
                    // decays between rebuilds.
                    addHeat(dst.asLong(), heatValue, temp * falloff * 0.7f);
                }
            }
        }
    }

    /** Heat strength of a block; 0 for blocks that are no heat source. */
    public static float getBlockHeat(Block block) {
        // Matching is by block identity only; block state properties are not read.
        if (block == Blocks.LAVA) return 1.0f;
        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE) return 0.85f;
        if (block == Blocks.CAMPFIRE || block == Blocks.SOUL_CAMPFIRE) return 0.7f;
        if (block == Blocks.MAGMA_BLOCK) return 0.7f;
        if (block == Blocks.TORCH || block == Blocks.WALL_TORCH) return 0.5f;
        if (block == Blocks.SOUL_TORCH || block == Blocks.SOUL_WALL_TORCH) return 0.4f;
        if (block == Blocks.LANTERN) return 0.45f;
        if (block == Blocks.SOUL_LANTERN) return 0.38f;
        if (block == Blocks.LAVA_CAULDRON) return 0.9f;
        if (block == Blocks.FURNACE || block == Blocks.BLAST_FURNACE || block == Blocks.SMOKER) return 0.35f;
        return 0.0f;
    }

    // ==========================================
    // Helpers — decay + snapshot
    // ==========================================

    /**
     * Decays accumulated heat only. The block heat map is not decayed;
     * it is rebuilt from block states.
     */
    private static void decayHeat() {
        var iter = heatMap.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            float v = entry.getValue();
            v *= 0.986f;
            // At one call per 2 ticks, a value of 0.5 falls below 0.008 after about 294 calls,
            // roughly 588 ticks.
            if (v < 0.008f) {
                iter.remove();
            } else {
                entry.setValue(v);
            }
        }
    }

    /** Add heat capped at maxAccum; at most 2000 entries */
    private static void addHeat(long key, float amount, float maxAccum) {
        // With 2000 positions stored, new positions are ignored but existing ones still
        // accumulate.
        if (heatMap.size() >= 2000 && !heatMap.containsKey(key)) return;
        // merge stores amount unchanged for a new key; maxAccum clamps only the sum on later
        // additions.
        heatMap.merge(key, amount, (a, b) -> Math.min(a + b, maxAccum));
    }

    private static void snapshotHeat() {
        int count = heatMap.size();
        // Arrays grow with 256 spare slots so small increases don't reallocate; they never shrink.
        if (heatKeys.length < count) {
            heatKeys = new long[count + 256];
            heatValues = new float[count + 256];
        }
        int i = 0;
        for (var entry : heatMap.entrySet()) {
            // Values under 0.025 stay in the map but are left out of the snapshot, so heatCount
            // can be below the map size.
            if (entry.getValue() < 0.025f) continue;
            heatKeys[i] = entry.getKey();
            heatValues[i] = entry.getValue();
            i++;
        }
        heatCount = i;

        // Block heat snapshot
        int blockCount = blockHeatMap.size();
        if (blockHeatKeys.length < blockCount) {
            blockHeatKeys = new long[blockCount + 64];
            blockHeatValues = new float[blockCount + 64];
        }
        int j = 0;
        // Block heat is copied whole, with no threshold.
        for (var entry : blockHeatMap.entrySet()) {
            blockHeatKeys[j] = entry.getKey();
            blockHeatValues[j] = entry.getValue();
            j++;
        }
        blockHeatCount = j;
    }
}
