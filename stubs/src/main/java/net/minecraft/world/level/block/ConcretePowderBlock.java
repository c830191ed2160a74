// Stand-in for Minecraft: net.minecraft.world.level.block.ConcretePowderBlock.
package net.minecraft.world.level.block;

public class ConcretePowderBlock {
}
