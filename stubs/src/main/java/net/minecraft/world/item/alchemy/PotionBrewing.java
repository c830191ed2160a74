// Stand-in for Minecraft: net.minecraft.world.item.alchemy.PotionBrewing.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
}
