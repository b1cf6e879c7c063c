// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft 1.21.1): a texture object; binding does nothing.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void bind() {}

    @Override
    public void close() {}
}
