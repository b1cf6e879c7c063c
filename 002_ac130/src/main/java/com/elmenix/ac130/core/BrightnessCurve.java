/*
 * Maps a 0–255 brightness through a fixed 41-entry table. Each entry's low 8 bits are read, and
 * neighbouring entries are interpolated linearly; the class holds only constants and one static
 * function.
 */
package com.elmenix.ac130.core;

/**
 * 亮度曲线表 — 无依赖。
 *
 * CURVE_TABLE：每个条目的低 8 位为映射亮度 (0-255)。
 */
public final class BrightnessCurve {

    public static final int SEED = 61672;

    // ===== 亮度映射曲线表 =====
    // 每个条目取低 8 位作为亮度值

    public static final int[] CURVE_TABLE = new int[]{
        1008523520, 228787462, 793878029, 585503763, 1716086810, 1879624224, 1828140326,
        1844226093, 1898303539, 1331059257, 1653241152, 1857183046, 1794026828, 300352339, 856580441, 1246805600,
        280020838, 149824364, 514135411, 332733817, 1935442304, 1468378502, 389150860, 2073377427, 191244953,
        481058207, 256730790, 1084665004, 471439282, 1537856953, 2114152895, 1315477190, 445694412, 835725266,
        1662747609, 1085107679, 2083646694, 1391263724, 904938226, 2090689785, 1300131327
    };

    private BrightnessCurve() {}

    /**
     * 将原始亮度值 (0-255) 通过曲线表插值后返回映射亮度。
     * 行为：
     *   rawBrightness <= 0 → 返回第一条目的亮度值
     *   rawBrightness >= 255 → 返回最后一条目的亮度值
     *   否则在相邻条目间线性插值
     */
    public static int applyCurve(int rawBrightness) {
        // Inputs at or below 0 and at or above 255 are pinned to the first or last entry, so the
        // index math below always stays inside the table.
        if (rawBrightness <= 0) {
            return CURVE_TABLE[0] & 0xFF;
        }
        int lastIdx = CURVE_TABLE.length - 1;
        if (rawBrightness >= 255) {
            return CURVE_TABLE[lastIdx] & 0xFF;
        }
        // Scales the input onto indices 0..40. For example, 128 gives 128*40/255 ≈ 20.08, so idx
        // is 20 and frac is about 0.08, mixing 8% of entry 21 into entry 20; the added 0.5 rounds
        // to nearest.
        float posFloat = (float) rawBrightness * lastIdx / 255f;
        int idx = (int) posFloat;
        float frac = posFloat - idx;
        int corrLow = CURVE_TABLE[idx] & 0xFF;
        int corrHigh = CURVE_TABLE[Math.min(idx + 1, lastIdx)] & 0xFF;
        return (int) (corrLow + (corrHigh - corrLow) * frac + 0.5f);
    }

}
