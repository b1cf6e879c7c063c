// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (NeoForge 21.1): the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /**
     * NeoForge exposes no such public setter.
     */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
