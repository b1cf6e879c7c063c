// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft 1.21.1): a framebuffer that only keeps its size.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public void resize(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {}
}
