// Stand-in for Minecraft: net.minecraft.world.level.block.FenceGateBlock.
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
