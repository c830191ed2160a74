// Stand-in for Minecraft: net.minecraft.world.level.block.piston.PistonStructureResolver.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
