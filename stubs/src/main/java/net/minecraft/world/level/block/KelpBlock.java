// Stand-in for Minecraft: net.minecraft.world.level.block.KelpBlock.
package net.minecraft.world.level.block;

public class KelpBlock {
}
