// Stand-in for Minecraft: net.minecraft.world.level.block.GrowingPlantBlock.
package net.minecraft.world.level.block;

public class GrowingPlantBlock {
}
