// Stand-in for Minecraft: net.minecraft.world.item.crafting.CustomRecipe (a crafting recipe worked out in code, e.g. map cloning).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public abstract class CustomRecipe implements Recipe<Object> {
    @Override public List<Ingredient> getIngredients() { return List.of(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public RecipeType<?> getType() { return RecipeType.CRAFTING; }
    @Override public boolean isSpecial() { return true; }
}
