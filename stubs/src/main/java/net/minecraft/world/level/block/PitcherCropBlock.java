// Stand-in for Minecraft: net.minecraft.world.level.block.PitcherCropBlock.
package net.minecraft.world.level.block;

public class PitcherCropBlock {
}
