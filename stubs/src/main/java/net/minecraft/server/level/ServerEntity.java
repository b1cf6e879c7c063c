// Stand-in for net.minecraft.server.level.ServerEntity (Minecraft 1.21.1): what a tracked entity was last sent as.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;

    /**
     * Ignores the level and only keeps its arguments, whereas the real one sends entity updates.
     */
    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
    }

    public int updateInterval() { return updateInterval; }

    public boolean trackDelta() { return trackDelta; }

    public void broadcast(Packet<?> packet) { broadcast.accept(packet); }
}
