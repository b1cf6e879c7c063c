// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.21.1): the built-in synced value kinds the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = named("byte");
    public static final EntityDataSerializer<Integer> INT = named("int");
    public static final EntityDataSerializer<Float> FLOAT = named("float");
    public static final EntityDataSerializer<String> STRING = named("string");
    public static final EntityDataSerializer<Boolean> BOOLEAN = named("boolean");
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = named("optional_uuid");

    /**
     * Gives each kind only a name for toString; the game's serializers also read and write values
     * as bytes.
     */
    private static <T> EntityDataSerializer<T> named(String name) {
        return new EntityDataSerializer<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
