// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (Minecraft 1.21.1): the stand-in world is always lit.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
