// Stand-in for Minecraft: net.minecraft.world.level.block.FenceBlock.
package net.minecraft.world.level.block;

public class FenceBlock {
}
