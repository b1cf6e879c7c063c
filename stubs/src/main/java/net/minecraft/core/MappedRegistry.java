// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.21.1): the writable registry, in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Nothing is ever frozen here, so registering fails only on a duplicate; the game also throws
     * when the registry has been frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (byLocation.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(id, value);
        byLocation.put(id.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public synchronized T get(ResourceLocation id) { Holder.Reference<T> r = byLocation.get(id); return r == null ? null : r.value(); }
    @Override public synchronized ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return Optional.ofNullable(byLocation.get(id.location())); }
    @Override public synchronized boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    /**
     * Returns a copy; the game returns a live unmodifiable view, which also shows ids registered
     * later.
     */
    @Override public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byLocation.keySet())); }
    @Override public synchronized int size() { return byLocation.size(); }

    @Override public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byLocation.values().stream().map(r -> Map.entry(r.key(), r.value())).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override public synchronized Iterator<T> iterator() { return byLocation.values().stream().map(Holder.Reference::value).toList().iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }
}
