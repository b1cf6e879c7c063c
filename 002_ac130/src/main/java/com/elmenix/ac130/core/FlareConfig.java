/*
 * Holds a fixed seed and an integer table as constants, and derives a flare strength scale from
 * the table's first entry.
 */
package com.elmenix.ac130.core;

public final class FlareConfig {
    public static final int SEED = 48245;
    public static final int[] STRENGTH_TABLE = {
        43946596,
        134453504,
        2115398144,
        1486925568,
        789163008,
        1143582720,
        1717880320,
        684911872,
        91195648,
        1737464832,
        1530045184,
        1320532224,
        300096256,
        1203937792,
        764614144,
        946397184,
        355095808,
        390371072,
        21001472,
        108804864,
        1752194560,
        1144131328,
        1547623168,
        991134208,
        1392231680,
        1593003008,
        1658453248,
        884263424,
        1116838400,
        1327872,
        529551360,
        51125248,
        1094532864,
        178630656,
    };

    /**
     * Masks the first table entry down to its lowest 8 bits (0 to 255) and divides by 100, so the
     * result always lies between 0.0 and 2.55.
     */
    public static float strength() {
        return (STRENGTH_TABLE[0] & 0xFF) / 100.0F;
    }

    private FlareConfig() {
    }
}
