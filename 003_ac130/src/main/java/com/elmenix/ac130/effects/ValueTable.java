/*
 * Holds a fixed int constant and a fixed int table; firstTableValue exposes one byte of the
 * table's first entry.
 */
package com.elmenix.ac130.effects;

public final class ValueTable {

    public static final int VALUE = 9580;

    public static final int[] TABLE = {
        2118742934, 1857518592, 1809834752, 357070848, 
        1060637440, 323934720, 1643187968, 1208259072, 
        1957780992, 533035776, 899912192, 456499968, 
        94632960, 300138496, 1289156352, 1258495744, 
        2146700544, 859852032, 2012334336, 197759744, 
        2022236160, 2044173568, 2103011072, 136004608, 
        296621056, 1378536704, 1068954880, 1283198464, 
        677864704, 1624117248
    };

    /**
     * The 0xff mask keeps only the lowest byte, so the result always lies in 0..255.
     */
    public static int firstTableValue() { return TABLE[0] & 0xff; }

    private ValueTable() {}
}
