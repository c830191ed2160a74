// Stand-in for Minecraft: net.minecraft.world.item.MinecartItem.
package net.minecraft.world.item;

public class MinecartItem {
}
