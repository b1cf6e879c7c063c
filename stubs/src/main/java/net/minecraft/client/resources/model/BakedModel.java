// Stand-in for net.minecraft.client.resources.model.BakedModel (Minecraft 1.21.1): a baked block/item model (no geometry in the stand-in).
package net.minecraft.client.resources.model;

public interface BakedModel {
}
