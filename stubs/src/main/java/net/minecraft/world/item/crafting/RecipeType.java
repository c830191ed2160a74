// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeType (the kind of station a recipe is for).
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Every constant here is typed as Recipe<?>, whereas Minecraft types each for its own recipe
     * class, such as CraftingRecipe.
     */
    RecipeType<Recipe<?>> CRAFTING = register("crafting");
    RecipeType<Recipe<?>> SMELTING = register("smelting");
    RecipeType<Recipe<?>> BLASTING = register("blasting");
    RecipeType<Recipe<?>> SMOKING = register("smoking");
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<Recipe<?>> STONECUTTING = register("stonecutting");
    RecipeType<Recipe<?>> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String id) {
        return simple(ResourceLocation.withDefaultNamespace(id));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        RecipeType<T> type = new RecipeType<>() {
            @Override public String toString() { return id.toString(); }
        };
        Registry.register(BuiltInRegistries.RECIPE_TYPE, id, type);
        return type;
    }
}
