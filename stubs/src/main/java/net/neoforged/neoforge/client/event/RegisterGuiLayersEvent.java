// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event in which mods add HUD layers; layers added above all draw last, in order. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> aboveAll = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (aboveAll.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("GUI layer registered twice: " + id);
    }

    public Map<ResourceLocation, LayeredDraw.Layer> getAboveAll() {
        return Collections.unmodifiableMap(aboveAll);
    }
}
