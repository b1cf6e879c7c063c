// Stand-in for net.minecraft.nbt.ByteTag (Minecraft 1.21.1): one signed byte.
package net.minecraft.nbt;

public final class ByteTag implements Tag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Makes a new tag on each call; the game hands out cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public byte getAsByte() { return data; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public String getAsString() { return data + "b"; }
    @Override public String toString() { return getAsString(); }
}
