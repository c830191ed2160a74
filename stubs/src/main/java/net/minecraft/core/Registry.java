// Stand-in for Minecraft: net.minecraft.core.Registry, an ordered id <-> value map with holders, tags and data maps.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> dataMaps = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose get() of an unknown id answers the value registered as defaultId (e.g. air). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerHolder(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerHolder(id, value);
    }

    public synchronized Holder.Reference<T> registerHolder(ResourceLocation id, T value) {
        // No frozen check: registering works at any time here, unlike Minecraft, whose registry
        // throws once it is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byNumber.add(ref);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.value();
    }

    public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        return r == null ? Optional.empty() : Optional.of(r.value());
    }

    public Optional<T> getOptional(ResourceKey<T> k) { return getOptional(k.location()); }

    public T getOrThrow(ResourceKey<T> k) {
        return getOptional(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + k.location()));
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key());
    }

    public ResourceLocation getDefaultKey() { return defaultId; }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> k) { return byId.containsKey(k.location()); }
    public boolean containsValue(T value) { return byValue.containsKey(value); }

    public int getId(T value) {
        Holder.Reference<T> r = byValue.get(value);
        // An unregistered value gives -1 here even when a default id is set; Minecraft's defaulted
        // registry answers the default value's id instead.
        return r == null ? -1 : byNumber.indexOf(r);
    }

    /**
     * An out-of-range id gives null here even when a default id is set; Minecraft's defaulted
     * registry gives the default value instead.
     */
    public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : null; }

    public int size() { return byId.size(); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public Set<ResourceKey<T>> registryKeySet() {
        return byNumber.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byNumber) m.put(r.key(), r.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    public Stream<T> stream() { return byNumber.stream().map(Holder.Reference::value); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    public Stream<Holder.Reference<T>> holders() { return List.copyOf(byNumber).stream(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + k.location()));
    }

    /** The registered holder of the value, or a plain holder when it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    // ---- tags (bound when data loads) ----

    /** Replaces all tags of this registry; each holder learns the tags it is in. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> per = new IdentityHashMap<>();
        for (Holder.Reference<T> r : byNumber) per.put(r, new LinkedHashSet<>());
        tags.clear();
        newTags.forEach((tag, members) -> {
            tags.put(tag, new HolderSet.Named<>(tag, members));
            for (Holder<T> h : members) if (h instanceof Holder.Reference<T> r && per.containsKey(r)) per.get(r).add(tag);
        });
        per.forEach(Holder.Reference::bindTags);
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(t, List.of()));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> s = tags.get(tag);
        return s == null ? List.of() : s.contents();
    }

    public Stream<TagKey<T>> getTagNames() { return List.copyOf(tags.keySet()).stream(); }

    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return List.copyOf(tags.entrySet()).stream().map(e -> new Pair<>(e.getKey(), e.getValue()));
    }

    /** A tag and its members, as getTags() yields them. */
    public record Pair<A, B>(A getFirst, B getSecond) {
    }

    // ---- data maps (bound when data loads) ----

    public synchronized <A> void bindDataMap(DataMapType<T, A> type, Map<ResourceKey<T>, A> values) {
        dataMaps.put(type, Map.copyOf(values));
    }

    @SuppressWarnings("unchecked")
    public <A> A getData(DataMapType<T, A> type, ResourceKey<T> k) {
        Map<ResourceKey<T>, ?> m = dataMaps.get(type);
        return m == null ? null : (A) m.get(k);
    }

    @SuppressWarnings("unchecked")
    public <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        Map<ResourceKey<T>, ?> m = dataMaps.get(type);
        return m == null ? Map.of() : (Map<ResourceKey<T>, A>) m;
    }

    /** Values written as their id string; an unknown id fails to decode. */
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> containsKey(id) ? DataResult.success(get(id)) : DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id),
                this::getKey);
    }

    public Codec<Holder<T>> holderByNameCodec() {
        return byNameCodec().xmap(this::wrapAsHolder, Holder::value);
    }

    // ---- lookup view ----

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
