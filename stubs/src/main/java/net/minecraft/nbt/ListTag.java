// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.21.1): a list of tags that all share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    public byte getElementType() { return type; }

    public CompoundTag getCompound(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    @Override public void add(int i, Tag tag) {
        accept(tag);
        list.add(i, tag);
    }

    @Override public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        if (list.size() > 1) accept(tag); else type = tag.getId();
        list.set(i, tag);
        return old;
    }

    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }

    private void accept(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == 0) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override public byte getId() { return TAG_LIST; }
    @Override public String getAsString() { return list.toString(); }
    @Override public String toString() { return getAsString(); }
    /**
     * Equality and hash go by identity here; the game's ListTag compares and hashes by its
     * elements.
     */
    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
