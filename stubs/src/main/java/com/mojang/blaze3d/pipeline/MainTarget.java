// Stand-in for com.mojang.blaze3d.pipeline.MainTarget (Minecraft 1.21.1): the window's framebuffer (size only).
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        resize(width, height, false);
    }
}
