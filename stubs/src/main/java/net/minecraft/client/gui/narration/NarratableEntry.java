// Stand-in for net.minecraft.client.gui.narration.NarratableEntry (Minecraft 1.21.1): marker for narratable widgets (no narration here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
