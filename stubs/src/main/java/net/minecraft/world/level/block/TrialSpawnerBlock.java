// Stand-in for Minecraft: net.minecraft.world.level.block.TrialSpawnerBlock.
package net.minecraft.world.level.block;

public class TrialSpawnerBlock {
}
