// Stand-in for Minecraft: net.minecraft.world.level.block.InfestedBlock.
package net.minecraft.world.level.block;

public class InfestedBlock {
}
