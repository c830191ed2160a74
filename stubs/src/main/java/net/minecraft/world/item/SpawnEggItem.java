// Stand-in for Minecraft: net.minecraft.world.item.SpawnEggItem.
package net.minecraft.world.item;

public class SpawnEggItem {
}
