// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (FML, NeoForge 21.1): common setup, on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
