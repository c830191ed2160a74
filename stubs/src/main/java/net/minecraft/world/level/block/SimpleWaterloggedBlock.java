// Stand-in for Minecraft: net.minecraft.world.level.block.SimpleWaterloggedBlock.
package net.minecraft.world.level.block;

public class SimpleWaterloggedBlock {
}
