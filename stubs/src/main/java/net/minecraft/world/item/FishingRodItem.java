// Stand-in for Minecraft: net.minecraft.world.item.FishingRodItem.
package net.minecraft.world.item;

public class FishingRodItem {
}
