// Stand-in for net.minecraft.server.packs.metadata.MetadataSectionType (Minecraft 1.21.1): a metadata section kind.
package net.minecraft.server.packs.metadata;

public interface MetadataSectionType<T> extends MetadataSectionSerializer<T> {
}
