// Stand-in for Minecraft: net.minecraft.world.level.block.StemBlock.
package net.minecraft.world.level.block;

public class StemBlock {
}
