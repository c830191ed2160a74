// Stand-in for Minecraft: net.minecraft.world.level.block.piston.PistonBaseBlock.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
