// Stand-in for Minecraft: net.minecraft.world.level.block.SweetBerryBushBlock.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock {
}
