// Stand-in for Minecraft: net.minecraft.network.syncher.EntityDataSerializer.
package net.minecraft.network.syncher;

/** The kind of a synced entity value; copy makes a value safe to hand to the other side. */
public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
