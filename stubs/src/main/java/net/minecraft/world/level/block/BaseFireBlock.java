// Stand-in for Minecraft: net.minecraft.world.level.block.BaseFireBlock.
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
