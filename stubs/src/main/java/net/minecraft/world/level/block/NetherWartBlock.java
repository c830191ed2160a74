// Stand-in for Minecraft: net.minecraft.world.level.block.NetherWartBlock.
package net.minecraft.world.level.block;

public class NetherWartBlock {
}
