// Stand-in for Minecraft: a configured feature with its placement rules (kept as JSON).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class PlacedFeature {
    /** Encodes {"feature": <the configured feature>, "placement": [...]}; decoding takes the feature inline. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(PlacedFeature pf, DynamicOps<T> ops, T prefix) {
            JsonObject o = new JsonObject();
            o.add("feature", pf.feature.value().json());
            o.add("placement", pf.placement);
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, o));
        }

        @Override
        public <T> DataResult<PlacedFeature> parse(DynamicOps<T> ops, T input) {
            JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
            if (j == null || !j.isJsonObject() || !j.getAsJsonObject().has("feature"))
                return DataResult.error(() -> "Not a placed feature: " + j);
            JsonObject o = j.getAsJsonObject();
            // A missing or non-array placement becomes an empty list rather than an error, and its
            // entries are kept unchecked, whereas Minecraft decodes each placement modifier.
            JsonArray placement = o.has("placement") && o.get("placement").isJsonArray() ? o.getAsJsonArray("placement") : new JsonArray();
            return ConfiguredFeature.DIRECT_CODEC.parse(JsonOps.INSTANCE, o.get("feature"))
                    .map(cf -> new PlacedFeature(Holder.direct(cf), placement));
        }
    };

    private final Holder<ConfiguredFeature<?, ?>> feature;
    private final JsonArray placement;

    public PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, JsonArray placement) {
        this.feature = feature;
        this.placement = placement;
    }

    public Holder<ConfiguredFeature<?, ?>> feature() { return feature; }
    public JsonArray placement() { return placement; }

    /** The configured features this placement runs. */
    public Stream<ConfiguredFeature<?, ?>> getFeatures() { return Stream.of(feature.value()); }
}
