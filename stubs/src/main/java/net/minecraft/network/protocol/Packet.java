// Stand-in for net.minecraft.network.protocol.Packet (Minecraft 1.21.1): a packet for listener type T; here a plain data holder the host routes.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
