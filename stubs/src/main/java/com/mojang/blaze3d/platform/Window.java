// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft 1.21.1): an 854x480 window at GUI scale 2 (no real GLFW window).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0;

    /** Non-zero handle; GLFW was never initialised, so glfwGetKey on it answers RELEASE. */
    public long getWindow() { return 1L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
