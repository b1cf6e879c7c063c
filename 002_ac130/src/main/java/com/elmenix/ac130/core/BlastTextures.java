/*
 * Maps a blast animation's state to its textures. A kind index, clamped to 0 or 1, selects
 * per-kind frame ranges, visibility limits, progress divisors and scales, and a frame index
 * selects one of the sheet textures built once in the static block. getFrameAt turns a progress in
 * [0,1] into a frame, and getTexture or getTextureIndex together with getFrameOffset locate that
 * frame's sheet and its slot in the sheet. Every lookup clamps kind and frame, so out-of-range
 * input yields the nearest valid entry instead of an exception.
 */
package com.elmenix.ac130.core;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public final class BlastTextures {

    private static final String NAMESPACE = "ac130";

    public static final int FRAMES_PER_GROUP = 64;
    public static final int GROUP_SIZE = 8;
    public static final float FRAME_STEP = 1.0f / 8f;

    public static final int KIND_BASE = 0;
    public static final int KIND_EXTRA = 1;
    public static final int KIND_FLASH = 2;

    private static final String[] GLOW_NAMES = {"glow_a", "glow_b"};
    private static final int[] FIRST_FRAME = {0, 0};
    private static final int[] LAST_FRAME = {150, 150};
    private static final int[] VISIBLE_LIMIT = {171, 198};
    private static final float[] FRAME_DIVISOR = {0.37f, 0.61f};
    private static final float[] SCALE = {1.0f, 1.0f};

    /**
     * Indexed as [kind][variant][group], where variant 1 uses the "_e_" name infix and each group
     * sheet holds FRAMES_PER_GROUP frames.
     */
    private static final ResourceLocation[][][] TEXTURES = new ResourceLocation[2][2][4];

    static {
        for (int kind = 0; kind < GLOW_NAMES.length; kind++) {
            for (int variant = 0; variant < 2; variant++) {
                for (int group = 0; group < GROUP_SIZE / 2; group++) {
                    String name = GLOW_NAMES[kind] + (variant == 1 ? "_e_" : "_") + (group + 1);
                    TEXTURES[kind][variant][group] = ResourceLocation.fromNamespaceAndPath(NAMESPACE,
                            "textures/entity/fx/blast/" + name + ".png");
                }
            }
        }
    }

    public static int randomVariant(Random random) {
        return random.nextBoolean() ? 0 : 1;
    }

    private BlastTextures() {
    }

    public static float getBlastScale(int kind) {
        return SCALE[clampKind(kind)];
    }

    public static float normalizeProgress(int kind, float frame) {
        return frame / FRAME_DIVISOR[clampKind(kind)];
    }

    /**
     * The range is inclusive, so frames 0 to 150 count as 151.
     */
    public static int getFrameCount(int kind) {
        kind = clampKind(kind);
        return LAST_FRAME[kind] - FIRST_FRAME[kind] + 1;
    }

    public static int getFrameAt(int kind, float progress) {
        kind = clampKind(kind);
        float p = progress < 0f ? 0f : Math.min(progress, 1f);
        // Ease-out curve: a progress of 0.5 becomes 1 - 0.5^1.35, about 0.61, so with 151 frames
        // the index is (int)(0.61 * 150) = 91 and early progress advances frames fastest.
        p = 1f - (float) Math.pow(1f - p, 1.35d);
        int frameCount = getFrameCount(kind);
        int index = (int) (p * (frameCount - 1));
        return FIRST_FRAME[kind] + clampIndex(index, 0, frameCount - 1);
    }

    public static boolean isVisibleAt(int kind, int frameIndex) {
        return frameIndex <= VISIBLE_LIMIT[clampKind(kind)];
    }

    public static ResourceLocation getTexture(int kind, int frameIndex, boolean secondary) {
        kind = clampKind(kind);
        int frame = clampIndex(frameIndex, FIRST_FRAME[kind], LAST_FRAME[kind]);
        // Frame 91 gives group 91 / 64 = 1, and getFrameOffset gives it slot 27. With frames
        // capped at 150, the highest group actually reached is 2.
        int group = clampIndex(frame / FRAMES_PER_GROUP, 0, GROUP_SIZE / 2 - 1);
        return TEXTURES[kind][secondary ? 1 : 0][group];
    }

    public static int getFrameOffset(int kind, int frameIndex) {
        kind = clampKind(kind);
        frameIndex = clampIndex(frameIndex, FIRST_FRAME[kind], LAST_FRAME[kind]);
        return frameIndex % FRAMES_PER_GROUP;
    }

    public static int getTextureIndex(int kind, int frameIndex) {
        kind = clampKind(kind);
        frameIndex = clampIndex(frameIndex, FIRST_FRAME[kind], LAST_FRAME[kind]);
        int group = clampIndex(frameIndex / FRAMES_PER_GROUP, 0, GROUP_SIZE / 2 - 1);
        // Flattens kind and group into one index: kind 1 with group 2 gives 1 * 4 + 2 = 6.
        return kind * (GROUP_SIZE / 2) + group;
    }

    private static int clampKind(int kind) {
        if (kind < 0) return 0;
        return Math.min(kind, GLOW_NAMES.length - 1);
    }

    private static int clampIndex(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }
}
