// Stand-in for Minecraft: net.minecraft.world.level.block.VineBlock.
package net.minecraft.world.level.block;

public class VineBlock {
}
