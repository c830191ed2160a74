// Stand-in for Minecraft: net.minecraft.world.level.block.ChorusFlowerBlock.
package net.minecraft.world.level.block;

public class ChorusFlowerBlock {
}
