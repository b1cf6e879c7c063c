// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.21.1): an entity's synced values with dirty tracking.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;

/**
 * The holder can be any Object and is never called back; the game's version takes a
 * SyncedDataHolder and notifies it on each changed or received value.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private static final int MAX_ID = 254;
    private final Object holder;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(Object holder, DataItem<?>[] itemsById) {
        this.holder = holder;
        this.itemsById = itemsById;
    }

    /** Next free id for {@code clazz}: one past the last id given to it or, for its first value, to its nearest superclass. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id = lastId(clazz) + 1;
        if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
        LAST_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    private static synchronized int lastId(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) return last;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        return (DataItem<T>) itemsById[accessor.id()];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    /**
     * This two-argument form is the only set here; the game also has a set with a force flag that
     * marks the value dirty even when it is equal.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = getItem(accessor);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values since the last pack (clearing their dirty marks), or null when nothing changed. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        return out;
    }

    /** Every value that differs from its initial one, or null when all are at their initial values. */
    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (!item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    /** Client side: applies values received from the server. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) assign(value);
    }

    private <T> void assign(DataValue<T> value) {
        if (value.id() < 0 || value.id() >= itemsById.length || itemsById[value.id()] == null)
            throw new IllegalStateException("Unknown entity data id " + value.id() + " for " + holder.getClass().getName());
        DataItem<?> item = itemsById[value.id()];
        if (item.accessor.serializer() != value.serializer())
            throw new IllegalStateException("Invalid entity data item type for field " + value.id() + " on entity " + holder
                    + ": old=" + item.value + "(" + item.accessor.serializer() + "), new=" + value.value() + "(" + value.serializer() + ")");
        @SuppressWarnings("unchecked") DataItem<T> typed = (DataItem<T>) item;
        typed.value = value.serializer().copy(value.value());
    }

    public static class Builder {
        private final Object holder;
        private final DataItem<?>[] itemsById;

        public Builder(Object holder) {
            this.holder = holder;
            this.itemsById = new DataItem<?>[lastId(holder.getClass()) + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= itemsById.length)
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + (itemsById.length - 1) + ")");
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.length; i++) {
                if (itemsById[i] == null)
                    throw new IllegalStateException("Entity " + holder.getClass() + " has not defined synched data value " + i);
            }
            return new SynchedEntityData(holder, itemsById);
        }
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
