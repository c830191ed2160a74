// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeHolder.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
