// Stand-in for DataFixerUpper: com.mojang.serialization.codecs.RecordCodecBuilder.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of a record codec: how to read it from the map and how to get it from the record. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    /** The kind of builders for records of type O. */
    public static final class Mu<O> {
        private Mu() { }
    }

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return of(o -> value, MapCodec.unit(value));
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return unbox(builder.apply(new Instance<>())).codec;
    }

    public Function<O, F> getter() { return getter; }
    public MapCodec<F> codec() { return codec; }

    /** The record codec made of all the fields; {@code make} builds the record from the values read. */
    @SuppressWarnings("unchecked")
    public static <O> RecordCodecBuilder<O, O> build(List<? extends App<Mu<O>, ?>> boxes, Function<Object[], O> make) {
        // The library has no public list-based build like this one; there a record is put together
        // by applicative ap steps, starting from the apply call on a Products group.
        List<RecordCodecBuilder<O, Object>> fields = boxes.stream().map(b -> (RecordCodecBuilder<O, Object>) b).toList();
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<Object> r = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first field that fails and returns only that field's
                    // message, with no partial record; DataFixerUpper's builder decodes every
                    // field and joins all the error messages with "; ".
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(make.apply(values));
            }

            @Override
            public <T> DataResult<Void> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, Object> f : fields) {
                    DataResult<Void> r = f.codec.encode(f.getter.apply(input), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(null);
            }
        };
        return of(o -> o, codec);
    }

    /** Handed to the builder function; groups fields into a product. */
    public static final class Instance<O> {
        /**
         * Only point and group are offered here, and group takes at most twelve fields;
         * DataFixerUpper's Instance is a full applicative with map, ap and lift methods, and its
         * group goes up to sixteen fields.
         */
        Instance() { }

        public <F> RecordCodecBuilder<O, F> point(F value) { return RecordCodecBuilder.point(value); }

        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> f1) {
            return new Products.P1<>(f1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2) {
            return new Products.P2<>(f1, f2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3) {
            return new Products.P3<>(f1, f2, f3);
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4) {
            return new Products.P4<>(f1, f2, f3, f4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5) {
            return new Products.P5<>(f1, f2, f3, f4, f5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<Mu<O>, T1, T2, T3, T4, T5, T6> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6) {
            return new Products.P6<>(f1, f2, f3, f4, f5, f6);
        }

        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<Mu<O>, T1, T2, T3, T4, T5, T6, T7> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7) {
            return new Products.P7<>(f1, f2, f3, f4, f5, f6, f7);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7, App<Mu<O>, T8> f8) {
            return new Products.P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7, App<Mu<O>, T8> f8, App<Mu<O>, T9> f9) {
            return new Products.P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7, App<Mu<O>, T8> f8, App<Mu<O>, T9> f9, App<Mu<O>, T10> f10) {
            return new Products.P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> Products.P11<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7, App<Mu<O>, T8> f8, App<Mu<O>, T9> f9, App<Mu<O>, T10> f10, App<Mu<O>, T11> f11) {
            return new Products.P11<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> Products.P12<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(App<Mu<O>, T1> f1, App<Mu<O>, T2> f2, App<Mu<O>, T3> f3, App<Mu<O>, T4> f4, App<Mu<O>, T5> f5, App<Mu<O>, T6> f6, App<Mu<O>, T7> f7, App<Mu<O>, T8> f8, App<Mu<O>, T9> f9, App<Mu<O>, T10> f10, App<Mu<O>, T11> f11, App<Mu<O>, T12> f12) {
            return new Products.P12<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
        }
    }
}
