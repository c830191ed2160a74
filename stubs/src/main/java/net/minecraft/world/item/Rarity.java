// Stand-in for Minecraft: net.minecraft.world.item.Rarity.
package net.minecraft.world.item;

public class Rarity {
}
