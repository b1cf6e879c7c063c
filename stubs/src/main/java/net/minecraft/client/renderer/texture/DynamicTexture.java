// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (Minecraft 1.21.1): a texture over a NativeImage the caller fills; upload draws nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture");
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
