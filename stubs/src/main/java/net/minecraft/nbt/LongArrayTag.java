// Stand-in for net.minecraft.nbt.LongArrayTag (Minecraft 1.21.1): an array of longs.
package net.minecraft.nbt;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    /**
     * Shows only the count; the game lists every value.
     */
    @Override public String getAsString() { return "[L;" + data.length + " longs]"; }
    @Override public String toString() { return getAsString(); }
}
