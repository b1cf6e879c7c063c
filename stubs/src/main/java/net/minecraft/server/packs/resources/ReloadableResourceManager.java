// Stand-in for net.minecraft.server.packs.resources.ReloadableResourceManager (Minecraft 1.21.1): the game's resource manager, whose pack stack is swapped on reload.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private MultiPackResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    /** Host: replaces the pack stack ({@code packs} bottom to top), closing the previous packs. */
    public void reload(List<PackResources> packs) {
        resources.close();
        resources = new MultiPackResourceManager(type, packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        return resources.getResource(location);
    }

    @Override
    public void close() {
        resources.close();
    }
}
