// Stand-in for Minecraft: net.minecraft.world.level.block.KelpPlantBlock.
package net.minecraft.world.level.block;

public class KelpPlantBlock {
}
