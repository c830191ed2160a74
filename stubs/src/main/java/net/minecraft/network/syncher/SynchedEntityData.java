// Stand-in for Minecraft: net.minecraft.network.syncher.SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's synced values, defined once by the entity, then read and set by accessor. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Object owner;
    private final Map<EntityDataAccessor<?>, Object> values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /** A new accessor; ids count up per class, after those of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        // Ids have no upper bound in this stub, unlike Minecraft, which throws
        // IllegalArgumentException once an id passes 254.
        int id = NEXT_ID.getOrDefault(clazz, -1) + 1;
        if (id == 0) {
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer parent = NEXT_ID.get(c);
                if (parent != null) {
                    id = parent + 1;
                    break;
                }
            }
        }
        NEXT_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + owner);
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + owner);
        if (!java.util.Objects.equals(values.get(key), value)) {
            // A change only sets dirty here; Minecraft also calls the owner's onSyncedDataUpdated,
            // and its packDirty clears the flag, which nothing here does.
            values.put(key, key.serializer().copy(value));
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final Object owner;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            values.put(key, key.serializer().copy(value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(owner, values); }
    }
}
