// Stand-in for net.neoforged.fml.loading.FMLEnvironment (FML, NeoForge 21.1): the running physical side (the host sets it).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
