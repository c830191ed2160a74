// Stand-in for Minecraft: net.minecraft.world.level.block.BambooSaplingBlock.
package net.minecraft.world.level.block;

public class BambooSaplingBlock {
}
