// Stand-in for Minecraft: the surface rules of a noise generator (kept as JSON).
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class SurfaceRules {
    private SurfaceRules() {}

    public interface RuleSource {
        Codec<RuleSource> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<T> encode(RuleSource r, DynamicOps<T> ops, T prefix) {
                return DataResult.success(JsonOps.INSTANCE.convertTo(ops, r.json()));
            }

            @Override
            public <T> DataResult<RuleSource> parse(DynamicOps<T> ops, T input) {
                JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
                // Any input decodes successfully and is kept as raw JSON; Minecraft's codec
                // rejects rule sources of an unknown type.
                return DataResult.success(() -> j);
            }
        };

        JsonElement json();
    }
}
