// Stand-in for Minecraft: net.minecraft.world.level.block.PressurePlateBlock.
package net.minecraft.world.level.block;

public class PressurePlateBlock {
}
