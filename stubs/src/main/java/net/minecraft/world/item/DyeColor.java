// Stand-in for Minecraft: net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

public class DyeColor {
}
