// Stand-in for Minecraft: net.minecraft.world.level.block.FallingBlock.
package net.minecraft.world.level.block;

public class FallingBlock {
}
