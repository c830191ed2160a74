// Stand-in for Minecraft: net.minecraft.world.level.block.AnvilBlock.
package net.minecraft.world.level.block;

public class AnvilBlock {
}
