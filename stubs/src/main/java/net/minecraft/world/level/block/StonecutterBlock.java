// Stand-in for Minecraft: net.minecraft.world.level.block.StonecutterBlock.
package net.minecraft.world.level.block;

public class StonecutterBlock {
}
