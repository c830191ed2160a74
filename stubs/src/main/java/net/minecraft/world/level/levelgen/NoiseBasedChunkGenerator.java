// Stand-in for Minecraft: net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}
