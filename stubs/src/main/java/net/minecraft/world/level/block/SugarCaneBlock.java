// Stand-in for Minecraft: net.minecraft.world.level.block.SugarCaneBlock.
package net.minecraft.world.level.block;

public class SugarCaneBlock {
}
