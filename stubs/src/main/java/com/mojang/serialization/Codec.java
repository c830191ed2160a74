// Stand-in for DataFixerUpper: com.mojang.serialization.Codec.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Turns values into a data format through DynamicOps and back. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** Values of many kinds as one map: the kind under {@code typeKey}, the kind's own fields beside it. */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A kind = type.apply(input);
                DataResult<T> k = self.encodeStart(ops, kind);
                if (k.isError()) return k;
                Map<String, T> out = new LinkedHashMap<>();
                out.put(typeKey, k.getOrThrow());
                DataResult<Void> r = ((MapCodec<E>) codec.apply(kind)).encode(input, ops, out);
                if (r.isError()) return DataResult.error(() -> r.error().get().message());
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> {
                    T k = m.get(typeKey);
                    if (k == null) return DataResult.error(() -> "Missing " + typeKey + " in " + m.keySet());
                    return self.parse(ops, k).flatMap(kind -> {
                        try {
                            return ((MapCodec<E>) codec.apply(kind)).decode(ops, m);
                        } catch (RuntimeException e) {
                            return DataResult.error(e::getMessage);
                        }
                    });
                });
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /** A map with string-like keys stored as a data-format map. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    // Each key must encode to a string here or encoding fails; DataFixerUpper
                    // keeps keys as encoded format values and leaves that rule to the ops.
                    DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    DataResult<T> v = values.encodeStart(ops, e.getValue());
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : m.entrySet()) {
                        DataResult<K> k = keys.parse(ops, ops.createString(e.getKey()));
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = values.parse(ops, e.getValue());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    // A modifiable LinkedHashMap in this stub; DataFixerUpper returns an immutable
                    // map.
                    return DataResult.success(out);
                });
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /**
     * These codecs ignore prefix and return the bare value; DataFixerUpper's primitive codecs
     * merge into prefix with mergeToPrimitive, which fails unless prefix is empty. The list, map
     * and dispatch codecs here ignore prefix too.
     */
    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<T> encode(Boolean v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createBoolean(v)); }
        @Override public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override public <T> DataResult<T> encode(Integer v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createInt(v)); }
        @Override public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    };

    Codec<Long> LONG = new Codec<>() {
        @Override public <T> DataResult<T> encode(Long v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createLong(v)); }
        @Override public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override public <T> DataResult<T> encode(Float v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createFloat(v)); }
        @Override public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        @Override public <T> DataResult<T> encode(Double v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createDouble(v)); }
        @Override public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
    };

    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encode(String v, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(v)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
}
