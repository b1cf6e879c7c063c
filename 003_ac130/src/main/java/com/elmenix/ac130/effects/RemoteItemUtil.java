package com.elmenix.ac130.effects;

import com.elmenix.ac130.item.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers for detecting and consuming the elmenix remote item.
 */
public final class RemoteItemUtil {

    private RemoteItemUtil() {}

    /** True if the player is holding the elmenix remote in either hand. */
    public static boolean holdsRemote(Player player) {
        if (player == null) return false;
        return isRemote(player.m_21120_(InteractionHand.MAIN_HAND))
            || isRemote(player.m_21120_(InteractionHand.OFF_HAND));
    }

    public static boolean isRemote(ItemStack stack) {
        return stack != null
            && !stack.m_41619_()
            && stack.m_41720_() == ModItems.elmenixBeacon.get();
    }

    /**
     * Consume one remote from the player's hand stack (skipped in
     * creative). Finds and decrements whichever hand holds it.
     *
     * @return true if a remote was found and consumed.
     */
    public static boolean consumeRemote(Player player) {
        if (player == null) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (isRemote(stack)) {
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                return true;
            }
        }
        return false;
    }
}
