// Stand-in for Minecraft: a loot table, kept as its JSON definition; rolls simple item pools.
package net.minecraft.world.level.storage.loot;

import java.util.stream.IntStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Rolls a loot table straight from its raw JSON, which both codec directions pass through
 * unchecked. Only item entries, set_count, container copying and random_chance conditions take
 * effect. Minecraft parses the table and runs every entry type, function and condition.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());

    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(LootTable table, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, table.json));
        }

        @Override
        public <T> DataResult<LootTable> parse(DynamicOps<T> ops, T input) {
            JsonElement j = ops.convertTo(JsonOps.INSTANCE, input);
            return j != null && j.isJsonObject() ? DataResult.success(new LootTable(j.getAsJsonObject()))
                    : DataResult.error(() -> "Not a loot table: " + j);
        }
    };

    private final JsonObject json;

    public LootTable(JsonObject json) { this.json = json; }

    public JsonObject json() { return json; }

    /** Rolls every pool: item entries by weight, with set_count and random_chance read from the JSON. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        RandomSource random = params.getLevel().getRandom();
        JsonArray pools = json.has("pools") && json.get("pools").isJsonArray() ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement p : pools) {
            if (!p.isJsonObject()) continue;
            JsonObject pool = p.getAsJsonObject();
            if (!passes(pool, random)) continue;
            // Rounding a uniform float differs from Minecraft, whose uniform rolls pick each
            // integer in min..max equally: for min 1, max 3 this gives 1, 2 and 3 at 25%, 50% and
            // 25%. Also, bonus_rolls and luck are ignored.
            int rolls = (int) Math.round(number(pool.get("rolls"), random, 1));
            JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            for (int r = 0; r < rolls; r++) {
                JsonObject e = pick(entries, random);
                // Minecraft drops entries whose conditions fail before weighing them; here the
                // weighted pick comes first, so a failed pick yields nothing for that roll.
                if (e == null || !passes(e, random)) continue;
                String type = e.has("type") ? e.get("type").getAsString() : "";
                if (!type.endsWith("item") || !e.has("name")) continue;
                ResourceLocation id = ResourceLocation.tryParse(e.get("name").getAsString());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                ItemStack stack = new ItemStack(item);
                if (e.has("functions")) for (JsonElement f : e.getAsJsonArray("functions")) {
                    JsonObject fo = f.getAsJsonObject();
                    if (fo.has("function") && fo.get("function").getAsString().endsWith("set_count"))
                        stack.setCount((int) Math.round(number(fo.get("count"), random, 1)));
                    // copy_components from the block entity: of its components, the stand-in knows its slots (minecraft:container).
                    if (fo.has("function") && fo.get("function").getAsString().endsWith("copy_components") && fo.toString().contains("\"minecraft:container\"")
                            && params.getParamOrNull(LootContextParams.BLOCK_ENTITY) instanceof Container c)
                        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(IntStream.range(0, c.getContainerSize()).mapToObj(c::getItem).toList()));
                }
                // Counts above the item's maximum stack size stay in one stack; Minecraft splits
                // them.
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    private static JsonObject pick(JsonArray entries, RandomSource random) {
        int total = 0;
        for (JsonElement e : entries) total += weight(e);
        if (total <= 0) return null;
        int n = random.nextInt(total);
        for (JsonElement e : entries) {
            n -= weight(e);
            if (n < 0) return e.getAsJsonObject();
        }
        return null;
    }

    private static int weight(JsonElement e) {
        return e.isJsonObject() && e.getAsJsonObject().has("weight") ? e.getAsJsonObject().get("weight").getAsInt() : 1;
    }

    /** Only random_chance conditions are rolled; other conditions pass. */
    private static boolean passes(JsonObject o, RandomSource random) {
        if (!o.has("conditions")) return true;
        for (JsonElement c : o.getAsJsonArray("conditions")) {
            JsonObject co = c.getAsJsonObject();
            String t = co.has("condition") ? co.get("condition").getAsString() : "";
            if (t.endsWith("random_chance") && random.nextFloat() >= number(co.get("chance"), random, 1)) return false;
        }
        return true;
    }

    /** A constant, or a uniform {min,max} / binomial {n,p} provider. */
    private static double number(JsonElement e, RandomSource random, double fallback) {
        if (e == null) return fallback;
        if (e.isJsonPrimitive()) return e.getAsDouble();
        JsonObject o = e.getAsJsonObject();
        if (o.has("min") && o.has("max")) {
            double min = o.get("min").getAsDouble(), max = o.get("max").getAsDouble();
            return min + random.nextFloat() * (max - min);
        }
        if (o.has("n") && o.has("p")) {
            int n = o.get("n").getAsInt(), k = 0;
            double p = o.get("p").getAsDouble();
            for (int i = 0; i < n; i++) if (random.nextFloat() < p) k++;
            return k;
        }
        if (o.has("value")) return o.get("value").getAsDouble();
        return fallback;
    }
}
