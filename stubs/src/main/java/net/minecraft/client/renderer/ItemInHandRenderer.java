// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer (Minecraft 1.21.1): first-person hands; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    /** Mixin target (HandMixin modifies the first int argument, the packed light). */
    public void renderArmWithItem(Player player, float partialTick, float pitch, InteractionHand hand, float swingProgress, ItemStack stack,
                                  float equippedProgress, PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {}
}
