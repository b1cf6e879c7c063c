/*
 * Checks both hands for the beacon item and uses up one from the first hand that holds it. In
 * creative mode nothing is shrunk, but the check still reports success.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.item.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** 炮艇物品判定与消耗辅助（创造模式不消耗）。 */
public final class ElmenixItemHelper {

    private ElmenixItemHelper() {}

    public static boolean isHoldingElmenix(Player player) {
        if (player == null) return false;
        return isElmenixItem(player.getItemInHand(InteractionHand.MAIN_HAND))
                || isElmenixItem(player.getItemInHand(InteractionHand.OFF_HAND));
    }

    public static boolean isElmenixItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() == ModItems.elmenixBeaconItem.get();
    }

    public static boolean consumeElmenixItem(Player player) {
        if (player == null) return false;

        // values() yields MAIN_HAND before OFF_HAND, so a beacon in the main hand is always taken
        // first.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!isElmenixItem(stack)) continue;
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            // True is returned in creative as well, so callers continue exactly as if an item had
            // been spent.
            return true;
        }
        return false;
    }
}
