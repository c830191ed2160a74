// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.DataMapType.
package net.neoforged.neoforge.registries.datamaps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Data attached to registry entries from data packs (data/<ns>/data_maps/<registry>/<path>.json).
 * The loaded values are kept here, keyed by entry id, replaced on each reload.
 */
public final class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    private final Map<ResourceLocation, T> values = new ConcurrentHashMap<>();

    private DataMapType(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <R, T> Builder<R, T> builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
        return new Builder<>(id, registry, codec);
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceKey<? extends Registry<R>> registryKey() {
        return registryKey;
    }

    public Codec<T> codec() {
        return codec;
    }

    /** The value loaded for one entry, or null. */
    @Nullable
    public T get(ResourceLocation entry) {
        return values.get(entry);
    }

    /** Replaces all values (called by the data pack loader). */
    public void setValues(Map<ResourceLocation, T> loaded) {
        values.clear();
        values.putAll(loaded);
    }

    public Map<ResourceLocation, T> values() {
        return values;
    }

    public static final class Builder<R, T> {
        private final ResourceLocation id;
        private final ResourceKey<? extends Registry<R>> registry;
        private final Codec<T> codec;

        private Builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
            this.id = id;
            this.registry = registry;
            this.codec = codec;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registry, codec);
        }
    }
}
