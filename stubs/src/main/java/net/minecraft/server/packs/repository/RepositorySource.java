// Stand-in for net.minecraft.server.packs.repository.RepositorySource (Minecraft 1.21.1): supplies packs to a repository.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
