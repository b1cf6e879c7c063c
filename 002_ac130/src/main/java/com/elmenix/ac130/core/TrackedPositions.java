/*
 * Keeps the latest marker targets received from the server and one smoothed position per target
 * id. setTargets replaces the list and drops smoothing state for ids no longer present.
 * interpolate, given the frame time, eases each stored position toward its target and returns the
 * results, and reset clears both.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class TrackedPositions {

    private static final Map<Integer, Vec3> lastPositions = new HashMap<>();
    private static List<MarkerSyncPayload.MarkerTarget> targets = List.of();

    private TrackedPositions() {
    }

    public static void setTargets(List<MarkerSyncPayload.MarkerTarget> newTargets) {
        targets = newTargets;
        // Pruning here keeps the map limited to ids in the current list.
        lastPositions.keySet().removeIf(id -> targets.stream().noneMatch(t -> t.id() == id));
    }

    public static void reset() {
        targets = List.of();
        lastPositions.clear();
    }

    public static List<TrackedPoint> interpolate(float frameSeconds) {
        if (targets.isEmpty()) {
            return List.of();
        }

        // Frame-rate smoothing factor. A frame of 0.1 s gives 1 - e^-1.4, about 0.75.
        float alpha = 1f - (float) Math.exp(-14.0 * frameSeconds);
        List<TrackedPoint> tracked = new ArrayList<>(targets.size());

        for (MarkerSyncPayload.MarkerTarget target : targets) {
            Vec3 next = new Vec3(target.x(), target.y(), target.z());
            Vec3 smoothed = lastPositions.get(target.id());
            // A new id, or a jump of more than 16 blocks (256 is 16 squared), snaps straight to
            // the target instead of sliding.
            if (smoothed == null || smoothed.distanceToSqr(next) > 256d) {
                smoothed = next;
            } else {
                // Moves a fraction alpha of the remaining distance: going from 0 toward 10 with
                // alpha 0.75 gives 7.5.
                smoothed = smoothed.add(next.subtract(smoothed).scale(alpha));
            }
            lastPositions.put(target.id(), smoothed);
            tracked.add(new TrackedPoint(target.id(), smoothed, target.height(), target.type()));
        }
        return tracked;
    }

    /**
     * id() and getPosition() return the same values as the entityId and position accessors.
     */
    public record TrackedPoint(int entityId, Vec3 position, float height, byte type) {

        public int id() {
            return entityId;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
