// Stand-in for Minecraft: net.minecraft.world.item.crafting.CustomRecipe.
package net.minecraft.world.item.crafting;

public class CustomRecipe {
}
