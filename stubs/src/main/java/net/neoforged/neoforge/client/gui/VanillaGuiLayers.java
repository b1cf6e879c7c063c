// Stand-in for net.neoforged.neoforge.client.gui.VanillaGuiLayers (NeoForge 21.1): ids of the vanilla GUI layers the mod names.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/**
 * Names four of the vanilla layers; NeoForge's class lists many more.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation JUMP_METER = id("jump_meter");
    public static final ResourceLocation EXPERIENCE_BAR = id("experience_bar");
    public static final ResourceLocation SELECTED_ITEM_NAME = id("selected_item_name");

    private VanillaGuiLayers() {}

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("minecraft", path); }
}
