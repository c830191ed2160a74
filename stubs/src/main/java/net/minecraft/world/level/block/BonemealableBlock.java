// Stand-in for Minecraft: net.minecraft.world.level.block.BonemealableBlock.
package net.minecraft.world.level.block;

public class BonemealableBlock {
}
