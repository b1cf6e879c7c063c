// Stand-in for net.minecraft.server.packs.repository.KnownPack (Minecraft 1.21.1): identity of a pack both sides know.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
