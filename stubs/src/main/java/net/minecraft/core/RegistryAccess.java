// Stand-in for net.minecraft.core.RegistryAccess (Minecraft 1.21.1): the registries of a world (built-in ones + data-driven damage types).
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface RegistryAccess {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Host: {@link #fromClasspath(ClassLoader)} with this class's loader. */
    static RegistryAccess fromClasspath() { return fromClasspath(RegistryAccess.class.getClassLoader()); }

    /** Host: built-in registries, plus damage types read on demand from data/&lt;ns&gt;/damage_type/&lt;path&gt;.json on the loader's classpath. */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromClasspath(ClassLoader loader) {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE) {
            // A damage type is read the first time it is looked up and then registered, so keySet,
            // size and iteration show only ids asked for so far; the game loads all of them
            // together with the world's registries.
            @Override public synchronized Optional<Holder.Reference<DamageType>> getHolder(ResourceKey<DamageType> id) {
                Optional<Holder.Reference<DamageType>> found = super.getHolder(id);
                if (found.isPresent()) return found;
                DamageType loaded = readDamageType(loader, id.location());
                return loaded == null ? Optional.empty() : Optional.of(register(id, loaded));
            }

            @Override public DamageType get(ResourceLocation id) {
                return getHolder(ResourceKey.create(Registries.DAMAGE_TYPE, id)).map(Holder::value).orElse(null);
            }
        };
        return new RegistryAccess() {
            @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                if (key.location().equals(Registries.DAMAGE_TYPE.location())) return Optional.of((Registry<E>) (Registry<?>) damageTypes);
                return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
            }
        };
    }

    private static DamageType readDamageType(ClassLoader loader, ResourceLocation id) {
        String file = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
        try (InputStream in = loader.getResourceAsStream(file)) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The game also requires scaling and reads the optional effects and
            // death_message_type; all of these are ignored here.
            if (!json.has("message_id") || !json.has("exhaustion")) throw new IllegalStateException(file + ": message_id and exhaustion are required");
            return new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Failed to read damage type " + id + " from " + file + ": " + e.getMessage(), e);
        }
    }
}
