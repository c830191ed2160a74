// Stand-in for Minecraft: net.minecraft.world.level.block.VaultBlock.
package net.minecraft.world.level.block;

public class VaultBlock {
}
