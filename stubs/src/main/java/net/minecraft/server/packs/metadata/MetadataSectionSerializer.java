// Stand-in for net.minecraft.server.packs.metadata.MetadataSectionSerializer (Minecraft 1.21.1): names one section of a pack's metadata.
package net.minecraft.server.packs.metadata;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();
}
