// Stand-in for Minecraft: net.minecraft.advancements.Criterion, one trigger of an advancement with its conditions.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

/** The trigger is kept by id and its conditions as the JSON they were loaded from. */
public record Criterion<T>(ResourceLocation trigger, JsonElement conditions) {
    public static final Codec<Criterion<?>> CODEC = new Codec<>() {
        @Override
        public <V> DataResult<V> encode(Criterion<?> c, DynamicOps<V> ops, V prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, c.toJson()));
        }

        @Override
        public <V> DataResult<Criterion<?>> parse(DynamicOps<V> ops, V input) {
            JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
            // Any trigger id is accepted and the conditions are never checked; Minecraft's codec
            // rejects an unregistered trigger and validates the conditions against it.
            if (!j.isJsonObject() || !j.getAsJsonObject().has("trigger")) return DataResult.error(() -> "Criterion without trigger: " + j);
            return DataResult.success(fromJson(j.getAsJsonObject()));
        }
    };

    public static Criterion<?> fromJson(JsonObject o) {
        ResourceLocation trigger = ResourceLocation.parse(o.get("trigger").getAsString());
        JsonElement conditions = o.has("conditions") ? o.get("conditions").deepCopy() : JsonNull.INSTANCE;
        return new Criterion<>(trigger, conditions);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("trigger", trigger.toString());
        if (conditions != null && !conditions.isJsonNull()) o.add("conditions", conditions.deepCopy());
        return o;
    }
}
