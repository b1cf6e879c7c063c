// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (Minecraft 1.21.1): the id and serializer of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
