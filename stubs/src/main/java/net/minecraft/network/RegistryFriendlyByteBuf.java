// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft 1.21.1): the play-phase byte buffer (no codec here reads registries, so it carries none).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }
}
