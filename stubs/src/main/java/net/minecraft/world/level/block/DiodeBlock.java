// Stand-in for Minecraft: net.minecraft.world.level.block.DiodeBlock.
package net.minecraft.world.level.block;

public class DiodeBlock {
}
