/*
 * Keeps a static, client-side model of heat around a center position. Living entities that stay
 * put on a solid block warm the block beneath them, blocks with a nonzero getBlockAbsorption
 * weight warm solid blocks nearby, and all heat fades over time. update drives every step from one
 * shared tick counter, each on its own period. snapshot then copies the maps into flat arrays that
 * the renderer reads through the index getters. reset clears all shared state.
 */
package com.elmenix.ac130.effects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

public class HeatCache {

    /**
     * Heat per block, keyed by the packed long from m_121878_; addHeat bounds it to 2000 keys and
     * decayHeat removes faded entries.
     */
    private static final HashMap<Long, Float> heatByPos = new HashMap<>();
    private static final HashMap<UUID, Float> motionByEntity = new HashMap<>();
    /**
     * Still time in ticks, grown in steps of 3 because accumulateStillHeat runs only on every
     * third tick.
     */
    private static final HashMap<UUID, Integer> stillTicks = new HashMap<>();
    private static int tickCount = 0;

    /**
     * Only indices below heatCount are valid; slots past it keep stale values from earlier
     * snapshots.
     */
    private static long[] heatPositions = new long[0];
    private static float[] heatValues = new float[0];
    private static int heatCount = 0;

    /**
     * Rebuilt from empty on each scan, so it only holds blocks found by the latest emitBlockHeat.
     */
    private static final HashMap<Long, Float> absorbByPos = new HashMap<>();
    private static long[] absorbPositions = new long[0];
    private static float[] absorbValues = new float[0];
    private static int absorbCount = 0;

    /**
     * Periods are 3, 4, 2, 30 and 6 ticks, and due steps run in this order, so on tick 30 snapshot
     * already sees that tick's still heat, decay and block scan.
     */
    public static void update(ClientLevel level, BlockPos center) {
        tickCount++;
        BlockPos c = center;
        if (tickCount % 3 == 0) {
            accumulateStillHeat(level, c);
        }
        if (tickCount % 4 == 0) {
            trackMotion(level, c);
        }
        if (tickCount % 2 == 0) {
            decayHeat();
        }
        if (tickCount % 30 == 0) {
            emitBlockHeat(level, c);
        }
        if (tickCount % 6 == 0) {
            snapshot();
        }
        
    }

    public static int getHeatCount() { return heatCount; }

    /**
     * Valid only for i below getHeatCount; snapshot rewrites these arrays in place every sixth
     * tick and may replace them when they grow.
     */
    public static long   getHeatPos(int i)   { return heatPositions[i]; }

    public static float  getHeatValue(int i) { return heatValues[i]; }

    public static int    getAbsorbCount()         { return absorbCount; }
    public static long   getAbsorbPos(int i)      { return absorbPositions[i]; }
    public static float  getAbsorbValue(int i)    { return absorbValues[i]; }

    /**
     * Motion never exceeds 0.55, so the factor ranges from 0.45 up to 1 for entities without an
     * entry.
     */
    public static float getStillFactor(LivingEntity entity) {
        Float motion = motionByEntity.get(entity.m_20148_());
        return motion != null ? 1f - motion : 1f;
    }

    /**
     * The arrays stay allocated, but the zeroed counts make readers see nothing until the next
     * snapshot.
     */
    public static void reset() {
        heatByPos.clear();
        motionByEntity.clear();
        stillTicks.clear();
        absorbByPos.clear();
        heatCount = 0;
        absorbCount = 0;
        tickCount = 0;
    }

    private static void accumulateStillHeat(ClientLevel level, BlockPos c) {
        AABB box = new AABB(c).m_82377_(24, 12, 24);
        Set<UUID> nearby = new HashSet<>();
        List<LivingEntity> entities = level.m_6443_(
            LivingEntity.class, box,
            e -> e.m_6084_() && !(e instanceof ArmorStand));

        for (LivingEntity e : entities) {
            UUID id = e.m_20148_();
            nearby.add(id);
            // Failing either check drops the count, so still time must be unbroken to build up.
            if (!e.m_20096_()) {
                stillTicks.remove(id);
                continue;
            }
            if (e.m_20184_().m_165925_() > 0.0001) {
                stillTicks.remove(id);
                continue;
            }
            int still = stillTicks.getOrDefault(id, 0) + 3;
            stillTicks.put(id, still);
            // A count of 60 takes 20 calls in a row, that is 60 ticks of standing still.
            if (still < 60) continue;
            BlockPos below = e.m_20183_().m_7495_();
            // Heat is only placed on a block below that passes m_60815_.
            if (!level.m_8055_(below).m_60815_()) continue;
            // Grows from 0.0086 at 60 ticks to 0.014 at 600 ticks and stays there; each call adds
            // this, capped at 0.5.
            float intensity = 0.008f + Math.min(still, 600) * 0.00001f;
            addHeat(below.m_121878_(), intensity, 0.5f);
        }
        // This method only runs on multiples of 3, so pruning happens when tickCount is a multiple
        // of 600; until then, entries for entities that left the box remain.
        if (tickCount % 200 == 0) {
            stillTicks.keySet().retainAll(nearby);
        }
    }

    private static void trackMotion(ClientLevel level, BlockPos c) {
        AABB box = new AABB(c).m_82377_(32, 16, 32);
        Set<UUID> nearby = new HashSet<>();
        List<LivingEntity> entities = level.m_6443_(
            LivingEntity.class, box,
            e -> e.m_6084_() && !(e instanceof ArmorStand));

        for (LivingEntity e : entities) {
            UUID id = e.m_20148_();
            nearby.add(id);
            float motion = motionByEntity.getOrDefault(id, 0f);
            if (e.m_5842_()) {
                // Eases toward 0.55 by 1.6% of the remaining gap per call, for example 0 becomes
                // 0.0088 and 0.3 becomes 0.304.
                motionByEntity.put(id, Math.min(motion + (0.55f - motion) * 0.016f, 0.55f));
            } else if (motion > 0f) {
                // Falls by 1.2% per call, so a value of 0.55 drops below 0.005 after about 390
                // calls, roughly 1560 ticks.
                motion *= 0.988f;
                if (motion < 0.005f) {
                    motionByEntity.remove(id);
                } else {
                    motionByEntity.put(id, motion);
                }
            }
        }
        // Since 200 is a multiple of 4, this prune runs every 200 ticks.
        if (tickCount % 200 == 0) {
            motionByEntity.keySet().retainAll(nearby);
        }
    }

    private static void emitBlockHeat(ClientLevel level, BlockPos c) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        int cx = c.m_123341_(), cy = c.m_123342_(), cz = c.m_123343_();
        // Clearing first drops blocks that are no longer in range or no longer absorb.
        absorbByPos.clear();

        // Scans 21 by 21 by 13 blocks, 5733 lookups, which is why it runs only every 30 ticks.
        for (int x = -10; x <= 10; x++)
        for (int z = -10; z <= 10; z++)
        for (int y = -6; y <= 6; y++) {
            pos.m_122178_(cx + x, cy + y, cz + z);
            BlockState state = level.m_8055_(pos);
            float ab = getBlockAbsorption(state.m_60734_());
            if (ab <= 0f) continue;
            absorbByPos.put(pos.m_121878_(), ab);
            spreadHeat(level, pos, neighbor, ab);
        }
    }

    private static void spreadHeat(ClientLevel level, BlockPos.MutableBlockPos src,
                                    BlockPos.MutableBlockPos neighbor, float intensity) {
        int sx = src.m_123341_(), sy = src.m_123342_(), sz = src.m_123343_();
        // Weights of 0.7 or more (0.7, 0.85, 0.9, 1.0) reach 4 blocks, and weaker ones reach 3.
        int r = intensity >= 0.7f ? 4 : 3;
        for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++)
        for (int dy = -r; dy <= 1; dy++) {
            if (dx == 0 && dy == 0 && dz == 0) continue;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Drops the cube corners, which turns the reach into a sphere of radius r.
            if (dist > r) continue;
            neighbor.m_122178_(sx + dx, sy + dy, sz + dz);
            BlockState nb = level.m_8055_(neighbor);
            if (!nb.m_60815_()) continue;
            // Falls off linearly with distance; for weight 1.0 and r 4, a neighbor at distance 1
            // gets decay 0.8, adds 0.064 and is capped at 0.56.
            float decay = 1f - dist / (r + 1f);
            float wrongHeat = intensity * decay * 0.08f;
            // Faint contributions are skipped; weight 0.35 at distance 3 still gives 0.007 and
            // passes.
            if (wrongHeat < 0.003f) continue;
            addHeat(neighbor.m_121878_(), wrongHeat, intensity * decay * 0.7f);
        }
    }

    /**
     * A result of 0 means the block is not a heat source and emitBlockHeat skips it.
     */
    public static float getBlockAbsorption(Block block) {
        if (block == Blocks.f_49991_) return 1.0f;
        if (block == Blocks.f_50083_ || block == Blocks.f_50084_) return 0.85f;
        if (block == Blocks.f_50683_ || block == Blocks.f_50684_) return 0.7f;
        if (block == Blocks.f_50450_) return 0.7f;
        if (block == Blocks.f_50081_ || block == Blocks.f_50082_) return 0.5f;
        if (block == Blocks.f_50139_ || block == Blocks.f_50140_) return 0.4f;
        if (block == Blocks.f_50681_) return 0.45f;
        if (block == Blocks.f_50682_) return 0.38f;
        if (block == Blocks.f_152477_) return 0.9f;
        if (block == Blocks.f_50094_ || block == Blocks.f_50620_ || block == Blocks.f_50619_) return 0.35f;
        return 0f;
    }

    private static void decayHeat() {
        Iterator<Map.Entry<Long, Float>> it = heatByPos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Float> en = it.next();
            // Loses 1.4% every other tick, so 0.5 falls below 0.008 and is removed after about 293
            // calls, near 590 ticks.
            float v = en.getValue() * 0.986f;
            if (v < 0.008f) {
                it.remove();
            } else {
                en.setValue(v);
            }
        }
    }

    private static void addHeat(long pos, float amount, float max) {
        // Once 2000 positions are held, new positions are ignored, but existing ones still gain
        // heat.
        if (heatByPos.size() >= 2000 && !heatByPos.containsKey(pos)) return;
        // A new key stores amount as it is; an existing key is summed and clamped to this call's
        // max.
        heatByPos.merge(pos, amount, (oldV, newV) -> Math.min(oldV + newV, max));
    }

    private static void snapshot() {
        int size = heatByPos.size();
        // Reallocates with 256 spare slots so small growth in the map does not force new arrays on
        // every snapshot.
        if (heatPositions.length < size) {
            heatPositions = new long[size + 256];
            heatValues = new float[size + 256];
        }
        int i = 0;
        for (Map.Entry<Long, Float> en : heatByPos.entrySet()) {
            // Entries between 0.008 and 0.025 stay in the map and keep decaying, but are not
            // exposed to readers.
            if (en.getValue() < 0.025f) continue;
            heatPositions[i] = en.getKey();
            heatValues[i] = en.getValue();
            i++;
        }
        heatCount = i;

        int absSize = absorbByPos.size();
        if (absorbPositions.length < absSize) {
            absorbPositions = new long[absSize + 64];
            absorbValues = new float[absSize + 64];
        }
        i = 0;
        for (Map.Entry<Long, Float> en : absorbByPos.entrySet()) {
            absorbPositions[i] = en.getKey();
            absorbValues[i] = en.getValue();
            i++;
        }
        absorbCount = i;
    }
}
