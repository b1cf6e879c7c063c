// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (Minecraft 1.21.1): a texture over a NativeImage the caller fills; upload only counts.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture");
        uploads++;
    }

    /** Host: how often the pixels were uploaded. */
    public int uploadCount() { return uploads; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
