// Stand-in for Minecraft: net.minecraft.world.level.block.GrindstoneBlock.
package net.minecraft.world.level.block;

public class GrindstoneBlock {
}
