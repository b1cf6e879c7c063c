// Stand-in for net.minecraft.core.Registry (Minecraft 1.21.1): id <-> value lookup.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    T get(ResourceLocation id);
    ResourceLocation getKey(T value);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    int size();

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // A registry that is not a MappedRegistry gives IllegalStateException here; the game just
        // casts it, so it fails there with ClassCastException.
        if (!(registry instanceof MappedRegistry<V> writable)) throw new IllegalStateException("Registry " + registry.key() + " is not writable");
        writable.register(ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
        return value;
    }
}
