// Stand-in for DataFixerUpper: com.mojang.datafixers.Products, the field groups of a record codec.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

/** Groups of 1 to 12 record fields (M is the builder kind); apply turns a group into the record codec. */
public final class Products {
    private Products() { }

    /**
     * DataFixerUpper has no function types inside Products: its P2 apply takes a
     * java.util.function.BiFunction, and larger groups take Function3 and up from
     * com.mojang.datafixers.util.
     */
    @FunctionalInterface
    public interface Function2<T1, T2, R> {
        R apply(T1 t1, T2 t2);
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    @FunctionalInterface
    public interface Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11);
    }

    @FunctionalInterface
    public interface Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12);
    }

    public static final class P1<M, T1> {
        private final App<M, T1> f1;

        public P1(App<M, T1> f1) {
            this.f1 = f1;
        }

        public <T2> P2<M, T1, T2> and(App<M, T2> f2) {
            return new P2<>(f1, f2);
        }

        /**
         * DataFixerUpper's apply combines the fields through the given instance and returns an App
         * of kind M; this stub, like P2 to P12, ignores instance and hands the fields to
         * RecordCodecBuilder.build, and the lambda calls function with the values it gets as an
         * array, cast by position, v[0] for the first field.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.Function<T1, O> function) {
            List fields = List.of(f1);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<M, T1, T2> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;

        public P2(App<M, T1> f1, App<M, T2> f2) {
            this.f1 = f1;
            this.f2 = f2;
        }

        public <T3> P3<M, T1, T2, T3> and(App<M, T3> f3) {
            return new P3<>(f1, f2, f3);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function2<T1, T2, O> function) {
            List fields = List.of(f1, f2);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<M, T1, T2, T3> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;

        public P3(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
        }

        public <T4> P4<M, T1, T2, T3, T4> and(App<M, T4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> function) {
            List fields = List.of(f1, f2, f3);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public static final class P4<M, T1, T2, T3, T4> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;

        public P4(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
        }

        public <T5> P5<M, T1, T2, T3, T4, T5> and(App<M, T5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            List fields = List.of(f1, f2, f3, f4);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<M, T1, T2, T3, T4, T5> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;

        public P5(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
        }

        public <T6> P6<M, T1, T2, T3, T4, T5, T6> and(App<M, T6> f6) {
            return new P6<>(f1, f2, f3, f4, f5, f6);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<M, T1, T2, T3, T4, T5, T6> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;

        public P6(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
        }

        public <T7> P7<M, T1, T2, T3, T4, T5, T6, T7> and(App<M, T7> f7) {
            return new P7<>(f1, f2, f3, f4, f5, f6, f7);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P7<M, T1, T2, T3, T4, T5, T6, T7> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;

        public P7(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
        }

        public <T8> P8<M, T1, T2, T3, T4, T5, T6, T7, T8> and(App<M, T8> f8) {
            return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    public static final class P8<M, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;
        private final App<M, T8> f8;

        public P8(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7, App<M, T8> f8) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
        }

        public <T9> P9<M, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<M, T9> f9) {
            return new P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    public static final class P9<M, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;
        private final App<M, T8> f8;
        private final App<M, T9> f9;

        public P9(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7, App<M, T8> f8, App<M, T9> f9) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
            this.f9 = f9;
        }

        public <T10> P10<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(App<M, T10> f10) {
            return new P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    public static final class P10<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;
        private final App<M, T8> f8;
        private final App<M, T9> f9;
        private final App<M, T10> f10;

        public P10(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7, App<M, T8> f8, App<M, T9> f9, App<M, T10> f10) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
            this.f9 = f9;
            this.f10 = f10;
        }

        public <T11> P11<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(App<M, T11> f11) {
            return new P11<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }

    public static final class P11<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;
        private final App<M, T8> f8;
        private final App<M, T9> f9;
        private final App<M, T10> f10;
        private final App<M, T11> f11;

        public P11(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7, App<M, T8> f8, App<M, T9> f9, App<M, T10> f10, App<M, T11> f11) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
            this.f9 = f9;
            this.f10 = f10;
            this.f11 = f11;
        }

        public <T12> P12<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(App<M, T12> f12) {
            return new P12<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]));
        }
    }

    /**
     * DataFixerUpper's groups reach P16; P12 here has no and, so a record codec built through
     * these groups holds at most twelve fields.
     */
    public static final class P12<M, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final App<M, T1> f1;
        private final App<M, T2> f2;
        private final App<M, T3> f3;
        private final App<M, T4> f4;
        private final App<M, T5> f5;
        private final App<M, T6> f6;
        private final App<M, T7> f7;
        private final App<M, T8> f8;
        private final App<M, T9> f9;
        private final App<M, T10> f10;
        private final App<M, T11> f11;
        private final App<M, T12> f12;

        public P12(App<M, T1> f1, App<M, T2> f2, App<M, T3> f3, App<M, T4> f4, App<M, T5> f5, App<M, T6> f6, App<M, T7> f7, App<M, T8> f8, App<M, T9> f9, App<M, T10> f10, App<M, T11> f11, App<M, T12> f12) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
            this.f9 = f9;
            this.f10 = f10;
            this.f11 = f11;
            this.f12 = f12;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            List fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
            return RecordCodecBuilder.build((List<App<RecordCodecBuilder.Mu<O>, ?>>) fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }
}
