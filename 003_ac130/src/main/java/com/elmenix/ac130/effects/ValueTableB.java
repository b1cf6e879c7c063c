/*
 * Holds a fixed int constant and a fixed int table; firstTableValue exposes one byte of the
 * table's first entry.
 */
package com.elmenix.ac130.effects;

public final class ValueTableB {

    public static final int VALUE = 33671;

    public static final int[] TABLE = {
        855600641, 1538628352, 601482240, 462662144, 
        1058951168, 1518135808, 1057623296, 283666176, 
        2061657088, 848064256, 1915273728, 304238592, 
        1632717824, 1573264384, 67938816, 1611066624, 
        1232312576, 1464011520, 199349504, 1400763648, 
        2081404160, 168404224, 1752656896, 346465024, 
        2083164416, 1804378880, 1147761664
    };

    /**
     * The 0xff mask keeps only the lowest byte, so the result always lies in 0..255.
     */
    public static int firstTableValue() { return TABLE[0] & 0xff; }

    private ValueTableB() {}
}
