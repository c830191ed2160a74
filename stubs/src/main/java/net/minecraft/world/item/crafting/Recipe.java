// Stand-in for Minecraft: net.minecraft.world.item.crafting.Recipe.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
}
