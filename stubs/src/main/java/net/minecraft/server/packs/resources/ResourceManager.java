// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft 1.21.1): the resource provider over the selected packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import net.minecraft.server.packs.PackType;
import standin.ClasspathPackResources;

public interface ResourceManager extends ResourceProvider {
    /** Host: a reloadable manager whose only pack is the classpath (add found packs later with reload). */
    static ReloadableResourceManager fromClasspath(PackType type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ReloadableResourceManager manager = new ReloadableResourceManager(type);
        manager.reload(List.of(new ClasspathPackResources(loader != null ? loader : ResourceManager.class.getClassLoader())));
        return manager;
    }
}
