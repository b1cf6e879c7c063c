// Stand-in for net.minecraft.nbt.StringTag (Minecraft 1.21.1): one string.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = Objects.requireNonNull(data); }

    /**
     * Always makes a new tag; the game shares one instance for the empty string.
     */
    public static StringTag valueOf(String data) { return new StringTag(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
