// Stand-in for com.mojang.blaze3d.platform.GlStateManager (Minecraft 1.21.1): GL state calls are taken and ignored.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _texParameter(int target, int name, int value) {}

    public enum SourceFactor { SRC_ALPHA, ONE }

    public enum DestFactor { ONE }
}
