// Stand-in for NeoForge: net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A tree of typed settings with defaults and checks; values are read from a night-config Config once loaded. */
public class ModConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> entries;
    private final Map<List<String>, String> sectionComments;
    private volatile Config config;

    private ModConfigSpec(Config values, List<ConfigValue<?>> entries, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.entries = Collections.unmodifiableList(entries);
        this.sectionComments = sectionComments;
    }

    /** The settings as a tree whose leaves are the ConfigValue objects. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public List<ConfigValue<?>> entries() {
        return entries;
    }

    public boolean isLoaded() {
        return config != null;
    }

    public Config getConfig() {
        return config;
    }

    /** Loads values from the given config, replacing missing or invalid ones with defaults; returns how many were fixed. */
    public int acceptConfig(Config cfg) {
        // Keys the config holds but the spec lacks are left in place here, whereas NeoForge's
        // correction removes such unknown keys.
        int fixed = 0;
        for (ConfigValue<?> v : entries) {
            if (!v.accepts(cfg.get(v.path))) {
                // Any invalid value is reset to its default here, even an out-of-range number,
                // which NeoForge clamps to the nearest bound instead.
                v.reset(cfg);
                fixed++;
            }
            if (cfg instanceof CommentedConfig cc && v.comment != null) cc.setComment(v.path, v.comment);
        }
        if (cfg instanceof CommentedConfig cc) sectionComments.forEach(cc::setComment);
        this.config = cfg;
        for (ConfigValue<?> v : entries) v.cached = null;
        return fixed;
    }

    /** Writes the loaded config back to its file, if it has one. */
    public void save() {
        if (config instanceof FileConfig fc) fc.save();
    }

    public static class Builder {
        private final Config values = Config.inMemoryUniversal();
        private final List<ConfigValue<?>> entries = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;
        private ModConfigSpec built;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without push()");
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V v) {
            List<String> path = new ArrayList<>(current);
            path.add(name);
            v.path = List.copyOf(path);
            v.comment = comment;
            comment = null;
            if (values.contains(v.path)) throw new IllegalArgumentException("Duplicate config key " + String.join(".", path));
            values.set(v.path, v);
            entries.add(v);
            return v;
        }

        public BooleanValue define(String name, boolean def) {
            return add(name, new BooleanValue(this, def));
        }

        public <T> ConfigValue<T> define(String name, T def) {
            return add(name, new ConfigValue<>(this, def, o -> o != null && def.getClass().isInstance(o)));
        }

        public <T> ConfigValue<T> define(String name, T def, Predicate<Object> validator) {
            return add(name, new ConfigValue<>(this, def, validator));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(name, new IntValue(this, def, min, max));
        }

        public LongValue defineInRange(String name, long def, long min, long max) {
            return add(name, new LongValue(this, def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(name, new DoubleValue(this, def, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V def) {
            return add(name, new EnumValue<>(this, def));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<>(this, def, o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def, Supplier<T> newElement,
                                                                        Predicate<Object> elementValidator) {
            // newElement is ignored here; NeoForge uses it to make entries added from the config
            // screen.
            return add(name, new ConfigValue<>(this, def, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unclosed push: " + current);
            built = new ModConfigSpec(values, entries, sectionComments);
            return built;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder builder;
        protected final T defaultValue;
        private final Predicate<Object> validator;
        List<String> path;
        String comment;
        volatile Object cached;

        ConfigValue(Builder builder, T defaultValue, Predicate<Object> validator) {
            this.builder = builder;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public String getComment() {
            return comment;
        }

        boolean accepts(Object raw) {
            return raw != null && validator.test(raw);
        }

        void reset(Config cfg) {
            cfg.set(path, toRaw(defaultValue));
        }

        Object toRaw(T value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }

        @SuppressWarnings("unchecked")
        T fromRaw(Object raw) {
            return (T) raw;
        }

        private Config loaded() {
            ModConfigSpec spec = builder.built;
            return spec == null ? null : spec.config;
        }

        /** The loaded value; throws IllegalStateException before the config is loaded. */
        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            Object c = cached;
            if (c != null) return (T) c;
            Config cfg = loaded();
            if (cfg == null) throw new IllegalStateException("Cannot get config value " + String.join(".", path) + " before the config is loaded");
            Object raw = cfg.get(path);
            T v = accepts(raw) ? fromRaw(raw) : defaultValue;
            cached = v;
            return v;
        }

        public void set(T value) {
            Config cfg = loaded();
            if (cfg == null) throw new IllegalStateException("Config " + String.join(".", path) + " is not loaded");
            cfg.set(path, toRaw(value));
            cached = null;
        }

        public void save() {
            if (builder.built != null) builder.built.save();
        }

        @Override
        public String toString() {
            return String.valueOf(get());
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder b, boolean def) {
            super(b, def, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder b, int def, int min, int max) {
            super(b, def, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Integer fromRaw(Object raw) {
            return ((Number) raw).intValue();
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder b, long def, long min, long max) {
            super(b, def, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Long fromRaw(Object raw) {
            return ((Number) raw).longValue();
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder b, double def, double min, double max) {
            super(b, def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double fromRaw(Object raw) {
            return ((Number) raw).doubleValue();
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Builder b, T def) {
            super(b, def, o -> parse(def.getDeclaringClass(), o) != null);
        }

        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) {
                for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
            }
            return null;
        }

        @Override
        T fromRaw(Object raw) {
            return parse(defaultValue.getDeclaringClass(), raw);
        }
    }
}
