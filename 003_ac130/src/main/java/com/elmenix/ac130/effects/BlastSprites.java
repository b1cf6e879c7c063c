/*
 * Turns a glow kind (0 or 1) and a progress or frame number into a frame index, a texture sheet
 * and a column on that sheet. Every public lookup sends the kind through clampKind, so any kind
 * outside 0..1 falls back to the nearest valid one. Frames are clamped to the kind's start..end
 * range before being split into a sheet and a column. The value returned by scaleProgress fits the
 * scaledProgress input of getEasedFrame, and that frame then picks the sheet through getTexture or
 * getTextureIndex and the column through getFrameInRow.
 */
package com.elmenix.ac130.effects;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;

/**
 * Metadata frame dan tekstur sprite ledakan "glow".
 */
public final class BlastSprites {
    private static final String MOD_ID = "ac130";

    /**
     * Each sheet holds 64 frames in a row, so frames 0..150 fall on sheets 0..2 (150 / 64 = 2),
     * and only the first ROW_COUNT / 2 = 4 sheets per variant are ever built.
     */
    public static final int FRAMES_PER_ROW = 64;
    public static final int ROW_COUNT = 8;

    public static final float FRAME_TIME = 0.125f;

    public static final int KIND_GLOW_A = 0;
    public static final int KIND_GLOW_B = 1;
    public static final int KIND_COUNT = 2;

    private static final String[] GLOW_NAMES = {"glow_a", "glow_b"};

    private static final int[] START_FRAMES = {0, 0};
    private static final int[] END_FRAMES = {150, 150};
    /**
     * isFrameVisible compares an unclamped frame with these values, which lie past END_FRAMES, so
     * frames 151..171 still count as visible for kind 0 and frames 151..198 for kind 1.
     */
    private static final int[] LAST_VISIBLE_FRAMES = {171, 198};

    /**
     * Dividing progress by 0.37 makes kind 0 reach scaled progress 1 when the raw progress is
     * 0.37; kind 1 gets there at 0.61.
     */
    private static final float[] DURATION_SCALES = {0.37f, 0.61f};

    private static final float[] INTENSITIES = {1.0f, 1.0f};

    /** Per jenis: varian biasa dan emisif ("_e_"), masing-masing empat lembar tekstur. */
    private static final ResourceLocation[][][] TEXTURES = new ResourceLocation[KIND_COUNT][2][ROW_COUNT / 2];

    static {
        // Builds paths such as glow_a_1..glow_a_4 and glow_b_e_1..glow_b_e_4, stored in
        // [kind][emissive 0 or 1][sheet] order, which is the order getTexture indexes.
        for (int kind = 0; kind < KIND_COUNT; kind++) {
            for (int emissive = 0; emissive < 2; emissive++) {
                for (int row = 0; row < ROW_COUNT / 2; row++) {
                    String name = GLOW_NAMES[kind] + (emissive == 1 ? "_e_" : "_") + (row + 1);
                    TEXTURES[kind][emissive][row] = new ResourceLocation(MOD_ID,
                            "textures/entity/fx/blast/" + name + ".png");
                }
            }
        }
    }

    public static int randomKind(Random random) {
        return random.nextBoolean() ? KIND_GLOW_A : KIND_GLOW_B;
    }

    private BlastSprites() {
    }

    public static float getIntensity(int kind) {
        return INTENSITIES[clampKind(kind)];
    }

    public static float scaleProgress(int kind, float progress) {
        // The result may go above 1; getEasedFrame limits it to 0..1.
        return progress / DURATION_SCALES[clampKind(kind)];
    }

    public static int getFrameCount(int kind) {
        int normalized = clampKind(kind);
        return END_FRAMES[normalized] - START_FRAMES[normalized] + 1;
    }

    /** Memetakan progres 0..1 ke frame dengan kurva ease-out. */
    public static int getEasedFrame(int kind, float scaledProgress) {
        int normalized = clampKind(kind);
        float progress = scaledProgress < 0.0f ? 0.0f : Math.min(scaledProgress, 1.0f);
        // Example: progress 0.5 gives 1 - 0.5^1.35 ≈ 0.608, and with maxOffset 150 this truncates
        // to frame 91, so the early frames pass quickly and the late ones slowly.
        float eased = 1.0f - (float) Math.pow(1.0f - progress, 1.35);
        int maxOffset = getFrameCount(normalized) - 1;
        return START_FRAMES[normalized] + clamp((int) (eased * maxOffset), 0, maxOffset);
    }

    public static boolean isFrameVisible(int kind, int frame) {
        return frame <= LAST_VISIBLE_FRAMES[clampKind(kind)];
    }

    public static ResourceLocation getTexture(int kind, int frame, boolean emissive) {
        int normalized = clampKind(kind);
        int clamped = clamp(frame, START_FRAMES[normalized], END_FRAMES[normalized]);
        // Frame 150 gives 150 / 64 = 2, so the sheet index stays within 0..3.
        int row = clamp(clamped / FRAMES_PER_ROW, 0, ROW_COUNT / 2 - 1);
        return TEXTURES[normalized][emissive ? 1 : 0][row];
    }

    public static int getFrameInRow(int kind, int frame) {
        int normalized = clampKind(kind);
        // Example: frame 150 falls at column 150 % 64 = 22 of sheet 2.
        return clamp(frame, START_FRAMES[normalized], END_FRAMES[normalized]) % FRAMES_PER_ROW;
    }

    public static int getTextureIndex(int kind, int frame) {
        int normalized = clampKind(kind);
        int row = clamp(clamp(frame, START_FRAMES[normalized], END_FRAMES[normalized]) / FRAMES_PER_ROW,
                0, ROW_COUNT / 2 - 1);
        // Flattens kind and sheet into one index 0..7; for example, kind 1 with frame 130 gives 1
        // * 4 + 2 = 6.
        return normalized * (ROW_COUNT / 2) + row;
    }

    private static int clampKind(int kind) {
        // Negative kinds map to 0 and anything above 1 maps to 1.
        return kind < 0 ? 0 : Math.min(kind, KIND_COUNT - 1);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
