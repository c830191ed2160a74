// Stand-in for Minecraft: net.minecraft.world.level.block.LeverBlock.
package net.minecraft.world.level.block;

public class LeverBlock {
}
