// Stand-in for Minecraft: net.minecraft.world.level.block.ChorusPlantBlock.
package net.minecraft.world.level.block;

public class ChorusPlantBlock {
}
