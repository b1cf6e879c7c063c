// Stand-in for net.neoforged.neoforge.event.AddPackFindersEvent (NeoForge 21.1): mods add pack sources for one pack type, on the mod bus.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<RepositorySource> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.add(source);
    }

    /** Host: the sources added, in order; the host calls loadPacks on each. */
    public List<RepositorySource> getSources() {
        return List.copyOf(sources);
    }
}
