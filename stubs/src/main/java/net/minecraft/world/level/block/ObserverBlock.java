// Stand-in for Minecraft: net.minecraft.world.level.block.ObserverBlock.
package net.minecraft.world.level.block;

public class ObserverBlock {
}
