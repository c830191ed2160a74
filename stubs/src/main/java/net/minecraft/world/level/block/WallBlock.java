// Stand-in for Minecraft: net.minecraft.world.level.block.WallBlock.
package net.minecraft.world.level.block;

public class WallBlock {
}
