// Stand-in for Minecraft: net.minecraft.advancements.Advancement, an advancement's parent, display and criteria.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's record, this one has no rewards, requirements, telemetry flag or name.
 */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria) {
    /** Reads the data-pack JSON form: "parent", "display" {"title", "description"}, "criteria". */
    public static Advancement fromJson(JsonObject o) {
        Optional<ResourceLocation> parent = o.has("parent") ? Optional.of(ResourceLocation.parse(o.get("parent").getAsString())) : Optional.empty();
        Optional<DisplayInfo> display = Optional.empty();
        if (o.has("display") && o.get("display").isJsonObject()) {
            JsonObject d = o.getAsJsonObject("display");
            display = Optional.of(new DisplayInfo(component(d.get("title")), component(d.get("description"))));
        }
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        if (o.has("criteria")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("criteria").entrySet())
                if (e.getValue().isJsonObject()) criteria.put(e.getKey(), Criterion.fromJson(e.getValue().getAsJsonObject()));
        }
        return new Advancement(parent, display, java.util.Collections.unmodifiableMap(criteria));
    }

    private static Component component(JsonElement j) {
        if (j == null) return Component.empty();
        // A title that fails to parse becomes empty here, whereas Minecraft's codec fails the
        // whole load.
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, j).result().orElse(Component.empty());
    }
}
