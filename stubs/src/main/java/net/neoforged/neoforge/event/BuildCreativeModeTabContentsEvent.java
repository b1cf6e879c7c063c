// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent (NeoForge 21.1): mod-bus event filling one creative tab.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    /**
     * Takes items only as ItemLike; NeoForge's event also accepts item stacks with a tab
     * visibility and can insert before or after existing entries.
     */
    public void accept(ItemLike item) {
        for (ItemStack e : entries) {
            if (e.getItem() == item.asItem()) throw new IllegalStateException("Accidentally adding the same item stack twice to tab " + tabKey.location());
        }
        entries.add(new ItemStack(item, 1));
    }

    /** Host: the stacks added to this tab, in order. */
    public List<ItemStack> getEntries() { return Collections.unmodifiableList(entries); }
}
