// Stand-in for Minecraft: net.minecraft.world.level.block.BambooStalkBlock.
package net.minecraft.world.level.block;

public class BambooStalkBlock {
}
