// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.21.1): a player on the server, with its connection.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import standin.Out;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    public boolean hasDisconnected() { return connection.isDisconnected(); }

    public void setCreative(boolean creative) {
        // Creative here leaves mayfly unchanged, whereas the real creative mode also lets the
        // player fly.
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative;
        Out.line(getScoreboardName() + " game mode " + (creative ? "creative" : "survival"));
    }

    /**
     * Messages are only printed and are never sent on the connection, so sent() does not hold
     * them, whereas the real player sends a chat packet.
     */
    @Override
    public void sendSystemMessage(Component message) { Out.line("[chat to " + getScoreboardName() + "] " + message); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Out.line((actionBar ? "[action bar to " : "[chat to ") + getScoreboardName() + "] " + message);
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }
}
