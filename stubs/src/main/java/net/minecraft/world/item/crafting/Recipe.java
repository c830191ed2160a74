// Stand-in for Minecraft: net.minecraft.world.item.crafting.Recipe (a way of making an item).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    /** The input slots; empty ingredients stand for empty slots. */
    List<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();

    default String getGroup() { return ""; }
    default boolean isSpecial() { return false; }
}
