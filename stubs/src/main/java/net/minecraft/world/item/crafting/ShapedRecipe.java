// Stand-in for Minecraft: net.minecraft.world.item.crafting.ShapedRecipe (a crafting grid pattern).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements Recipe<Object> {
    final String group;
    final int width;
    final int height;
    final List<Ingredient> ingredients;
    final ItemStack result;

    /**
     * Width, height and the flat slot list are passed in directly, with no book category;
     * Minecraft's constructor takes a category and a ShapedRecipePattern.
     */
    public ShapedRecipe(String group, int width, int height, List<Ingredient> ingredients, ItemStack result) {
        this.group = group;
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public String getGroup() { return group; }
    @Override public List<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
