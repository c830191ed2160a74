// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeType.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
}
