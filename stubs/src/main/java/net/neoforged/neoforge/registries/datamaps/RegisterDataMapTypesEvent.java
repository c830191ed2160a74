// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event in which mods name their data map types, so data packs load them. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public void register(DataMapType<?, ?> type) {
        for (DataMapType<?, ?> t : types) {
            if (t.id().equals(type.id()) && t.registryKey().equals(type.registryKey())) {
                throw new IllegalArgumentException("Data map type registered twice: " + type.id());
            }
        }
        types.add(type);
    }

    public List<DataMapType<?, ?>> getTypes() {
        return Collections.unmodifiableList(types);
    }
}
