// Stand-in for Minecraft: net.minecraft.world.level.block.SpawnerBlock.
package net.minecraft.world.level.block;

public class SpawnerBlock {
}
