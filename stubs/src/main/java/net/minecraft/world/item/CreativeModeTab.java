// Stand-in for net.minecraft.world.item.CreativeModeTab (Minecraft 1.21.1): a creative inventory tab; only its registry key is used here.
package net.minecraft.world.item;

public class CreativeModeTab {
}
