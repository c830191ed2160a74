// Stand-in for Minecraft: a condition on a loot context, read from JSON ("condition" names the kind).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public interface LootItemCondition extends Predicate<LootContext> {
    /** The JSON this condition was read from. */
    JsonObject json();

    /**
     * Reads a condition: random_chance rolls its chance, killed_by_player needs the last damage
     * player, loot_table_id names the table being rolled, inverted negates its term; other kinds always pass.
     */
    static LootItemCondition of(JsonObject json) {
        String kind = json.has("condition") ? json.get("condition").getAsString() : "";
        Predicate<LootContext> test;
        if (kind.endsWith("random_chance")) {
            // Only a plain number is read here; Minecraft also accepts a number-provider object,
            // which getAsFloat rejects.
            float chance = json.has("chance") ? json.get("chance").getAsFloat() : 1.0F;
            test = ctx -> ctx.getRandom().nextFloat() < chance;
        } else if (kind.endsWith("killed_by_player")) {
            test = ctx -> ctx.hasParam(LootContextParams.LAST_DAMAGE_PLAYER);
        } else if (kind.endsWith("loot_table_id") && json.has("loot_table_id")) {
            // The id is compared as written, so an id without a namespace never matches, since
            // ResourceLocation.toString always includes one; Minecraft parses it as a location
            // first.
            String id = json.get("loot_table_id").getAsString();
            test = ctx -> ctx.getQueriedLootTableId() != null && ctx.getQueriedLootTableId().toString().equals(id);
        } else if (kind.endsWith("inverted") && json.has("term") && json.get("term").isJsonObject()) {
            LootItemCondition term = of(json.getAsJsonObject("term"));
            test = ctx -> !term.test(ctx);
        } else {
            test = ctx -> true;
        }
        return new LootItemCondition() {
            @Override public JsonObject json() { return json; }
            @Override public boolean test(LootContext ctx) { return test.test(ctx); }
        };
    }

    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(LootItemCondition c, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, c.json()));
        }

        @Override
        public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) {
            JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
            return j != null && j.isJsonObject() ? DataResult.success(of(j.getAsJsonObject()))
                    : DataResult.error(() -> "Not a loot condition: " + j);
        }
    };
}
