// Stand-in for Minecraft: net.minecraft.world.level.block.AttachedStemBlock.
package net.minecraft.world.level.block;

public class AttachedStemBlock {
}
