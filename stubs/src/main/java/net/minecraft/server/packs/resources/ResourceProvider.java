// Stand-in for net.minecraft.server.packs.resources.ResourceProvider (Minecraft 1.21.1): looks resources up by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
