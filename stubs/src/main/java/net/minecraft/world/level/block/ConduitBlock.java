// Stand-in for Minecraft: net.minecraft.world.level.block.ConduitBlock.
package net.minecraft.world.level.block;

public class ConduitBlock {
}
