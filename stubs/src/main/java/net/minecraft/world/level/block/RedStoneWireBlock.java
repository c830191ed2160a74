// Stand-in for Minecraft: net.minecraft.world.level.block.RedStoneWireBlock.
package net.minecraft.world.level.block;

public class RedStoneWireBlock {
}
