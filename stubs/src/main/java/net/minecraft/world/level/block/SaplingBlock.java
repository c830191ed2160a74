// Stand-in for Minecraft: net.minecraft.world.level.block.SaplingBlock.
package net.minecraft.world.level.block;

public class SaplingBlock {
}
