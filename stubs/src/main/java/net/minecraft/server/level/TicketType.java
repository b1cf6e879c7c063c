// Stand-in for net.minecraft.server.level.TicketType (Minecraft 1.21.1): a named kind of chunk ticket with an optional lifespan.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    public static final TicketType<net.minecraft.world.level.ChunkPos> FORCED =
            create("forced", Comparator.comparingLong(net.minecraft.world.level.ChunkPos::toLong), 0);
    public static final TicketType<net.minecraft.world.level.ChunkPos> PLAYER =
            create("player", Comparator.comparingLong(net.minecraft.world.level.ChunkPos::toLong), 0);

    private final String name;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    /** A lifespan of 0 means the ticket stays until removed. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
