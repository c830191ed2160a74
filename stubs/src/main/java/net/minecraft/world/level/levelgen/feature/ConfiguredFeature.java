// Stand-in for Minecraft: a feature kind with its configuration (kept as JSON: {"type", "config"}).
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ConfiguredFeature<FC, F extends Feature<FC>> {
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ConfiguredFeature<?, ?> cf, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, cf.json));
        }

        @Override
        public <T> DataResult<ConfiguredFeature<?, ?>> parse(DynamicOps<T> ops, T input) {
            JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
            if (j == null || !j.isJsonObject() || !j.getAsJsonObject().has("type"))
                return DataResult.error(() -> "Not a configured feature: " + j);
            ResourceLocation type = ResourceLocation.tryParse(j.getAsJsonObject().get("type").getAsString());
            if (type == null || !BuiltInRegistries.FEATURE.containsKey(type))
                return DataResult.error(() -> "Unknown feature type: " + type);
            // Only the type is checked and the rest is kept as raw JSON, whereas Minecraft decodes
            // and validates the config with the feature's own codec.
            return DataResult.success(new ConfiguredFeature<>(BuiltInRegistries.FEATURE.get(type), j.getAsJsonObject()));
        }
    };

    private final F feature;
    private final JsonObject json;

    public ConfiguredFeature(F feature, JsonObject json) {
        this.feature = feature;
        this.json = json;
    }

    public F feature() { return feature; }
    public JsonObject json() { return json; }
}
