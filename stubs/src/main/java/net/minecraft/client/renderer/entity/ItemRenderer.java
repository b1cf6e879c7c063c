// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (Minecraft 1.21.1): item models; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Rendering is empty here; Minecraft's render draws the baked model's quads and glint.
 */
public class ItemRenderer {
    /** Mixin target (ItemRendererMixin wraps it). */
    public void render(ItemStack itemStack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model) {}
}
