// Stand-in for Minecraft: net.minecraft.world.item.FlintAndSteelItem.
package net.minecraft.world.item;

public class FlintAndSteelItem {
}
