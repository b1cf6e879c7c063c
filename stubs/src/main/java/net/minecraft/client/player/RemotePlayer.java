// Stand-in for net.minecraft.client.player.RemotePlayer (Minecraft 1.21.1): another player as this client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }
}
