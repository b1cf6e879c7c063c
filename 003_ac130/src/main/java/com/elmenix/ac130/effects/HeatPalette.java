/*
 * Maps a heat intensity from 0 to 255 onto a 41-entry lookup table. Only the low byte of each
 * entry is used, and the result is linearly interpolated between neighbouring entries; the class
 * holds only constants and one static function.
 */
package com.elmenix.ac130.effects;

public final class HeatPalette {

    /** 热强度查表，只使用每项的低 8 位。 */
    public static final int[] PALETTE = {
        1008523520, 228787462, 793878029, 585503763, 1716086810, 1879624224, 1828140326,
        1844226093, 1898303539, 1331059257, 1653241152, 1857183046, 1794026828, 300352339,
        856580441, 1246805600, 280020838, 149824364, 514135411, 332733817, 1935442304,
        1468378502, 389150860, 2073377427, 191244953, 481058207, 256730790, 1084665004,
        471439282, 1537856953, 2114152895, 1315477190, 445694412, 835725266, 1662747609,
        1085107679, 2083646694, 1391263724, 904938226, 2090689785, 1300131327
    };

    public static final int BASE_VALUE = 0x0000F0E8;

    private HeatPalette() {}

    /**
     * 按热强度 i∈[0,255] 在表中线性插值，返回 0–255 的值。
     */
    public static int heatAt(int i) {
        if (i <= 0) {
            return PALETTE[0] & 0xff;
        }
        int last = PALETTE.length - 1;
        if (i >= 255) {
            return PALETTE[last] & 0xff;
        }
        // i*last is an int product divided as a float: for i=128 this is 5120/255 ≈ 20.08, so
        // lo=20 and t≈0.08, blending entries 20 and 21.
        float position = i * last / 255.0F; // [0, 40]
        int lo = (int) position;
        float t = position - lo;
        int vLo = PALETTE[lo] & 0xff;
        int vHi = PALETTE[Math.min(lo + 1, last)] & 0xff;
        // Adding 0.5 before the int cast rounds the non-negative blend to the nearest integer.
        return (int) (vLo + (vHi - vLo) * t + 0.5F);
    }
}
