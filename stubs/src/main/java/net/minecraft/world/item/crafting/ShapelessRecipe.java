// Stand-in for Minecraft: net.minecraft.world.item.crafting.ShapelessRecipe (crafting from a set of ingredients).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements Recipe<Object> {
    final String group;
    final ItemStack result;
    final List<Ingredient> ingredients;

    /**
     * There is no book category argument here, unlike Minecraft's constructor.
     */
    public ShapelessRecipe(String group, ItemStack result, List<Ingredient> ingredients) {
        this.group = group;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override public String getGroup() { return group; }
    @Override public List<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
