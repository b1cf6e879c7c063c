// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture (Minecraft 1.21.1): a texture named by a resource location (no image is decoded).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }
}
