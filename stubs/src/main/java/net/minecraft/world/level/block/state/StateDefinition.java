// Stand-in for Minecraft: the properties a block has and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final List<S> all = new ArrayList<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // Keeps properties in the order add received them, while Minecraft sorts them by name,
        // which changes the order of getProperties and of the enumerated states.
        this.properties = List.copyOf(properties);
        this.factory = factory;
        enumerate(0, new LinkedHashMap<>());
    }

    private void enumerate(int i, LinkedHashMap<Property<?>, Comparable<?>> values) {
        if (i == properties.size()) {
            Map<Property<?>, Comparable<?>> key = Map.copyOf(values);
            S s = factory.apply(owner, key);
            states.put(key, s);
            all.add(s);
            return;
        }
        Property<?> p = properties.get(i);
        for (Comparable<?> v : p.getPossibleValues()) {
            values.put(p, v);
            enumerate(i + 1, values);
        }
        values.remove(p);
    }

    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties; }
    public List<S> getPossibleStates() { return all; }
    /** The first state (every property at its first value). */
    public S any() { return all.get(0); }
    public S get(Map<Property<?>, Comparable<?>> values) {
        S s = states.get(values);
        if (s == null) throw new IllegalArgumentException("No state " + values + " for " + owner);
        return s;
    }
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Checks only for duplicate names, while Minecraft also rejects malformed names
                // and properties with fewer than two values.
                for (Property<?> q : properties)
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName());
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
