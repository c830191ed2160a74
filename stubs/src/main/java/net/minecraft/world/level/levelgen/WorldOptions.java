// Stand-in for Minecraft: net.minecraft.world.level.levelgen.WorldOptions (the world's generation options).
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
}
