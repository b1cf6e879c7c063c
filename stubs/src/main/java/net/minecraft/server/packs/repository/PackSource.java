// Stand-in for net.minecraft.server.packs.repository.PackSource (Minecraft 1.21.1): where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
