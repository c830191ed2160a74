// Stand-in for Minecraft: net.minecraft.world.item.crafting.AbstractCookingRecipe (furnace, blast furnace, smoker, campfire).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * Concrete and without a cooking-book category, unlike Minecraft's abstract cooking recipe.
 */
public class AbstractCookingRecipe implements Recipe<Object> {
    protected final RecipeType<?> type;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    public AbstractCookingRecipe(RecipeType<?> type, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    @Override public String getGroup() { return group; }
    @Override public List<Ingredient> getIngredients() { return List.of(ingredient); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return type; }
}
