// Stand-in for Minecraft: net.minecraft.world.Difficulty.
package net.minecraft.world;

public class Difficulty {
}
