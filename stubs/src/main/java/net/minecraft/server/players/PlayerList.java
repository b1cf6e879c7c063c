// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.21.1): who is online, the view distance, operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Fixed, no setter; the game takes it from server settings.
     */
    private int viewDistance = 10;

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public int getViewDistance() { return viewDistance; }

}
