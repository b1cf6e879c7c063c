/*
 * Smooths client-side positions for the current target list. setTargets replaces the list and
 * drops cached positions for ids no longer present. Each interpolate call moves every cached
 * position a frame-rate-independent fraction toward its target and returns one snapshot per
 * target. reset clears both the list and the cache.
 */
package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * 客户端实体位置插值：把候选实体的目标位置按指数衰减平滑过渡。
 */
public final class EntitySmoother {

    private static final Map<Integer, Vec3> smoothedPositions = new HashMap<>();
    private static List<EntityListPacket.EntityInfo> targets = List.of();

    private EntitySmoother() {
    }

    /**
     * 注入最新候选列表，并剪除已不在候选集里的旧缓存
     */
    public static void setTargets(List<EntityListPacket.EntityInfo> newTargets) {
        targets = newTargets;
        // Pruning scans newTargets once for each cached id, so its cost grows with the product of
        // the two sizes.
        smoothedPositions.keySet().removeIf(
                id -> newTargets.stream().noneMatch(t -> t.id() == id));
    }

    /**
     * 清空候选列表与插值缓存
     */
    public static void reset() {
        targets = List.of();
        smoothedPositions.clear();
    }

    /**
     * 按 deltaTime 推进所有候选实体的插值轨迹
     *
     * @param deltaTime 帧间隔
     * @return 当前帧每个实体的平滑快照列表
     */
    public static List<Snapshot> interpolate(float deltaTime) {
        if (targets.isEmpty()) {
            return List.of();
        }
        // The exponential factor keeps the convergence speed independent of frame rate: deltaTime
        // 0.05 closes about 0.50 of the remaining gap, and deltaTime 0 moves nothing.
        float lerpFactor = 1.0f - (float) Math.exp(-14.0 * deltaTime);
        List<Snapshot> snapshots = new ArrayList<>(targets.size());

        for (EntityListPacket.EntityInfo info : targets) {
            Vec3 target = new Vec3(info.x(), info.y(), info.z());
            Vec3 current = smoothedPositions.get(info.id());
            Vec3 smoothed;

            // Snapping new entries and gaps over the 256 threshold avoids long visible slides
            // across large jumps.
            if (current == null || current.m_82557_(target) > 256.0) {
                // 首次出现或跨度过大时直接对齐
                smoothed = target;
            } else {
                smoothed = current.m_82549_(target.m_82546_(current).m_82490_(lerpFactor));
            }

            smoothedPositions.put(info.id(), smoothed);
            snapshots.add(new Snapshot(info.id(), smoothed, info.yaw(), info.type()));
        }

        return snapshots;
    }

    /**
     * 平滑后的实体快照
     */
    public record Snapshot(int entityId, Vec3 position, float size, byte flags) {
        public int getEntityId() {
            return entityId;
        }

        public Vec3 getPosition() {
            return position;
        }

        public float getSize() {
            return size;
        }

        public byte getFlags() {
            return flags;
        }
    }
}
