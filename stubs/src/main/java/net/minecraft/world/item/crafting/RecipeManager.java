// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeManager (the recipes loaded from data packs).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(recipes.values()); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes.values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    public void add(RecipeHolder<?> holder) { recipes.put(holder.id(), holder); }

    /** Replaces the recipes with those read from data-pack JSON (id -> file); unreadable ones are skipped and returned by id. */
    public List<ResourceLocation> replaceAll(Map<ResourceLocation, JsonElement> files) {
        recipes.clear();
        List<ResourceLocation> skipped = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            try {
                Recipe<?> r = fromJson(e.getValue().getAsJsonObject());
                if (r != null) add(new RecipeHolder<>(e.getKey(), r)); else skipped.add(e.getKey());
            } catch (RuntimeException ex) {
                skipped.add(e.getKey());
            }
        }
        return skipped;
    }

    /** Reads one recipe file; null for a type the stand-in does not know or an item it lacks. */
    public static Recipe<?> fromJson(JsonObject j) {
        String type = j.get("type").getAsString();
        if (type.indexOf(':') < 0) type = "minecraft:" + type;
        String group = j.has("group") ? j.get("group").getAsString() : "";
        switch (type) {
            case "minecraft:crafting_shaped": {
                JsonArray pattern = j.getAsJsonArray("pattern");
                JsonObject key = j.getAsJsonObject("key");
                int h = pattern.size(), w = 0;
                // Shorter rows are padded with spaces here, and blank border rows and columns are
                // kept; Minecraft rejects a pattern whose rows differ in width and trims empty
                // rows and columns off the edges.
                for (JsonElement row : pattern) w = Math.max(w, row.getAsString().length());
                List<Ingredient> slots = new ArrayList<>();
                for (JsonElement row : pattern) {
                    String s = row.getAsString();
                    for (int x = 0; x < w; x++) {
                        char c = x < s.length() ? s.charAt(x) : ' ';
                        if (c == ' ') { slots.add(Ingredient.EMPTY); continue; }
                        JsonElement k = key.get(String.valueOf(c));
                        if (k == null) throw new IllegalArgumentException("Pattern key '" + c + "' undefined");
                        slots.add(ingredient(k));
                    }
                }
                ItemStack result = result(j.get("result"));
                return result == null ? null : new ShapedRecipe(group, w, h, slots, result);
            }
            case "minecraft:crafting_shapeless": {
                List<Ingredient> ings = new ArrayList<>();
                // No count check is made here, so zero or more than nine ingredients load;
                // Minecraft rejects a shapeless recipe with no ingredients or more than nine.
                for (JsonElement e : j.getAsJsonArray("ingredients")) ings.add(ingredient(e));
                ItemStack result = result(j.get("result"));
                return result == null ? null : new ShapelessRecipe(group, result, ings);
            }
            case "minecraft:smelting": case "minecraft:blasting": case "minecraft:smoking": case "minecraft:campfire_cooking": {
                RecipeType<?> t = switch (type) {
                    case "minecraft:smelting" -> RecipeType.SMELTING;
                    case "minecraft:blasting" -> RecipeType.BLASTING;
                    case "minecraft:smoking" -> RecipeType.SMOKING;
                    default -> RecipeType.CAMPFIRE_COOKING;
                };
                ItemStack result = result(j.get("result"));
                float xp = j.has("experience") ? j.get("experience").getAsFloat() : 0F;
                // All four cooking types default to 200 here; Minecraft defaults blasting, smoking
                // and campfire cooking to 100 and only smelting to 200.
                int time = j.has("cookingtime") ? j.get("cookingtime").getAsInt() : 200;
                return result == null ? null : new AbstractCookingRecipe(t, group, ingredient(j.get("ingredient")), result, xp, time);
            }
            case "minecraft:stonecutting": {
                ItemStack result = result(j.get("result"));
                return result == null ? null : new SingleItemRecipe(RecipeType.STONECUTTING, group, ingredient(j.get("ingredient")), result);
            }
            case "minecraft:smithing_transform": {
                ItemStack result = result(j.get("result"));
                return result == null ? null : new SmithingTransformRecipe(ingredient(j.get("template")),
                        ingredient(j.get("base")), ingredient(j.get("addition")), result);
            }
            // Any other type, including special crafting and mod recipe types, gives null here and
            // is skipped by replaceAll; Minecraft decodes every type that has a registered
            // serializer.
            default:
                return null;
        }
    }

    /** {"item": id}, {"tag": id} or an array of these. */
    static Ingredient ingredient(JsonElement e) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<JsonElement> parts = new ArrayList<>();
        if (e.isJsonArray()) e.getAsJsonArray().forEach(parts::add); else parts.add(e);
        for (JsonElement p : parts) {
            JsonObject o = p.getAsJsonObject();
            // An entry with neither "item" nor "tag" is silently ignored here, while Minecraft
            // fails to decode such an ingredient.
            if (o.has("item")) {
                ResourceLocation id = ResourceLocation.parse(o.get("item").getAsString());
                if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
                items.add(BuiltInRegistries.ITEM.get(id));
            } else if (o.has("tag")) {
                tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())));
            }
        }
        return Ingredient.anyOf(items, tags);
    }

    /** {"id": id, "count": n}; null when the item is unknown. */
    static ItemStack result(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        String key = o.has("id") ? "id" : "item";
        ResourceLocation id = ResourceLocation.parse(o.get(key).getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id)) return null;
        return new ItemStack(BuiltInRegistries.ITEM.get(id), o.has("count") ? o.get("count").getAsInt() : 1);
    }
}
