// Stand-in for net.neoforged.neoforge.common.NeoForge (NeoForge 21.1): the game event bus (a real bus; mod-bus events refused).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " must be registered on the mod event bus, not NeoForge.EVENT_BUS");
        }
    }).build();

    private NeoForge() {}
}
