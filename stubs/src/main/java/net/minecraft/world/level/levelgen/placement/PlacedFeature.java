// Stand-in for Minecraft: net.minecraft.world.level.levelgen.placement.PlacedFeature.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
