// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft 1.21.1): textures by resource location; dynamic ones get "dynamic/<name>_<n>" ids.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        // An unknown location gets a SimpleTexture here without any resource being read, whereas
        // Minecraft's manager also loads a registered texture from the resource manager.
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int id = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + id);
        register(location, texture);
        return location;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }

    /** Host: whether a texture is registered under the location. */
    public boolean has(ResourceLocation location) { return byPath.containsKey(location); }
}
