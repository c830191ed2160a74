// Stand-in for Minecraft: net.minecraft.core.RegistryAccess, the registries a server (or client level) sees.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * The stand-in game has one set of registries: the built-in ones plus those filled from data
 * (enchantments, damage types...), all kept by BuiltInRegistries.registry(key).
 */
public class RegistryAccess implements HolderLookup.Provider {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of((Registry<E>) BuiltInRegistries.registry((ResourceKey) key));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Ops for codecs that refer to registry entries, over the given format. */
    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return RegistryOps.create(ops, this);
    }
}
