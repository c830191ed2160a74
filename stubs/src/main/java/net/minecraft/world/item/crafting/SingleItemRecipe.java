// Stand-in for Minecraft: net.minecraft.world.item.crafting.SingleItemRecipe (one input to one output, e.g. the stonecutter).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * This class is concrete here and built with just a type; Minecraft's is abstract, with the
 * stonecutter recipe as a subclass, and its constructor also takes a serializer.
 */
public class SingleItemRecipe implements Recipe<Object> {
    protected final RecipeType<?> type;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;

    public SingleItemRecipe(RecipeType<?> type, String group, Ingredient ingredient, ItemStack result) {
        this.type = type;
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override public String getGroup() { return group; }
    @Override public List<Ingredient> getIngredients() { return List.of(ingredient); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return type; }
}
