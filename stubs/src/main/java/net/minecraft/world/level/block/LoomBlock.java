// Stand-in for Minecraft: net.minecraft.world.level.block.LoomBlock.
package net.minecraft.world.level.block;

public class LoomBlock {
}
