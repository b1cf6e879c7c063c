// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft 1.21.1): 36 main slots (0-8 hotbar) and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /** Puts the stack where it fits (stacks of the same item first: selected slot, offhand, then 0..35; then empty slots); true when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (selected >= 0 && selected < 9) merge(items, selected, stack);
        merge(offhand, 0, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) merge(items, i, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, new ItemStack(stack.getItem(), n));
                stack.shrink(n);
            }
        }
        return stack.isEmpty();
    }

    private static void merge(NonNullList<ItemStack> slots, int i, ItemStack stack) {
        ItemStack there = slots.get(i);
        if (stack.isEmpty() || there.isEmpty() || there.getItem() != stack.getItem()) return;
        int n = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
        if (n > 0) { there.grow(n); stack.shrink(n); }
    }
}
